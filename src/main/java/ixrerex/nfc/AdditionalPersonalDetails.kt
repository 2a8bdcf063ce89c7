/*
 * Copies the optional fields of a DG11 file into a serializable object, parsing the full date of
 * birth as a UTC yyyyMMdd date. toString joins every field into one string with nothing between
 * fields. toSparseArray exposes the same fields under fixed integer keys.
 */
package ixrerex.nfc

import android.util.SparseArray
import java.io.Serializable
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.jmrtd.lds.icao.DG11File

class AdditionalPersonalDetails(dg11: DG11File) : Serializable {
    val custodyInformation: String? = dg11.custodyInformation

    /**
     * Any exception while parsing yields a null date; "19850312" becomes midnight UTC on 12 March
     * 1985.
     */
    var dateOfBirth: Date? = run {
        val dateFormat: DateFormat = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        try {
            dateFormat.parse(dg11.fullDateOfBirth)
        } catch (e: Exception) {
            null
        }
    }
    val holderName: String? = dg11.nameOfHolder

    // An empty list of other names is stored as null
    val otherNames: List<String>? = dg11.otherNames?.takeIf { it.isNotEmpty() }
    val otherValidTdNumbers: List<String>? = dg11.otherValidTDNumbers
    val permanentAddress: List<String>? = dg11.permanentAddress
    val personalNumber: String? = dg11.personalNumber
    val personalSummary: String? = dg11.personalSummary
    val placeOfBirth: List<String>? = dg11.placeOfBirth
    val profession: String? = dg11.profession
    val proofOfCitizenship: ByteArray? = dg11.proofOfCitizenship
    val title: String? = dg11.title

    /**
     * Every item is followed by ", ", including the last, so ["A", "B"] gives "A, B, " and an
     * empty list gives "".
     */
    fun joinItems(items: List<String>): String {
        val sb = StringBuilder()
        for (item in items) {
            sb.append(item + ", ")
        }
        return sb.toString()
    }

    /**
     * A null field adds nothing, and adjacent values run together with no separator.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(custodyInformation ?: "")
        sb.append(dateOfBirth?.let { it.toString() } ?: "")
        sb.append(holderName ?: "")
        sb.append(otherNames?.let { joinItems(it) } ?: "")
        sb.append(otherValidTdNumbers?.let { joinItems(it) } ?: "")
        sb.append(permanentAddress?.let { joinItems(it) } ?: "")
        sb.append(personalNumber ?: "")
        sb.append(personalSummary ?: "")
        sb.append(placeOfBirth?.let { joinItems(it) } ?: "")
        sb.append(profession ?: "")
        // The bytes are shown as a bracketed list, so {1, 2} becomes "[1, 2]".
        sb.append(proofOfCitizenship?.let { it.contentToString() } ?: "")
        sb.append(title ?: "")
        return sb.toString()
    }

    // Key 11 is not used
    fun toSparseArray(): SparseArray<Any?> {
        // Null fields are still put, so their keys exist with null values.
        val array = SparseArray<Any?>()
        array.put(0, custodyInformation)
        array.put(1, dateOfBirth)
        array.put(2, holderName)
        array.put(3, otherNames)
        array.put(4, otherValidTdNumbers)
        array.put(5, permanentAddress)
        array.put(6, personalNumber)
        array.put(7, personalSummary)
        array.put(8, placeOfBirth)
        array.put(9, profession)
        array.put(10, proofOfCitizenship)
        array.put(12, title)
        return array
    }

}
