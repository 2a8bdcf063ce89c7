package com.ixrerex.core.models

import com.ixrerex.core.extraction.mrz.model.MrzDataModel
import com.ixrerex.sdk.enums.IxrerexCredentialPart
import ixrerex.nfc.q

/**
 * The model of a scan part of a physical ID document: what the user selected, the part of the
 * credential it captures, the document data read so far and, once read, the chip data.
 */
class PhysicalIdScanPartModel(
    val selectionModel: Selection,
    val credentialPart: IxrerexCredentialPart,
    val documentData: MrzDataModel? = null
) : ScanPartModel() {
    /**
     * Null until the chip is read. NfcScanPart sets it together with isComplete.
     */
    var chipData: q? = null

    /** The selected country and document variant. */
    class Selection(val country: Country, val variant: Variant)

    class Country(val isoCode: String)

    /** A document variant with the capture settings of each of its parts. */
    class Variant(private val parts: Map<IxrerexCredentialPart, Part>) {
        /**
         * A part that is missing from the variant counts as having no chip, so this never returns
         * null.
         */
        fun getPart(credentialPart: IxrerexCredentialPart): Part = parts[credentialPart] ?: Part(nfc = false)
    }

    /** A part of a document variant; [nfc] tells whether it has a chip to read. */
    class Part(val nfc: Boolean)
}
