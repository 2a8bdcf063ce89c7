// Stand-in for the passport chip (a device): answers the APDUs that JMRTD sends (select, BAC with its secure messaging, read binary) from LDS files built with JMRTD; ShadowChipIsoDep carries a tag's ISO-DEP transceive to it.
package stubs

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.tlv.TLVInputStream
import net.sf.scuba.tlv.TLVUtil.wrapDO
import org.jmrtd.PassportService
import org.jmrtd.Util
import org.jmrtd.lds.LDSFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

/** A chip holding EF.COM, DG1 of [mrz] and, if given, [dg11], readable after BAC with the MRZ's key. */
class PassportChip(private val mrz: MRZInfo, dg11: DG11File? = null) {
    private val files = mutableMapOf(PassportService.EF_DG1 to DG1File(mrz).encoded).apply {
        dg11?.let { put(PassportService.EF_DG11, it.encoded) }
        val tags = listOfNotNull(LDSFile.EF_DG1_TAG, dg11?.let { LDSFile.EF_DG11_TAG })
        put(PassportService.EF_COM, COMFile("1.7", "4.0.0", tags.toIntArray()).encoded)
    }
    private val random = SecureRandom()
    private var applet = false
    private var selected: Short? = null
    private var challenge: ByteArray? = null
    private var keys: Pair<SecretKey, SecretKey>? = null
    private var ssc = 0L

    /** A tag whose ISO-DEP transceive reaches this chip (with ShadowChipIsoDep among the shadows). */
    fun tag(): Tag {
        val id = bytes(7)
        chips[id.toList()] = this
        return Tag.createMockTag(id, intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
    }

    @Synchronized
    fun transceive(apdu: ByteArray): ByteArray {
        val c = CommandAPDU(apdu)
        if ((c.cla and 0x0C) == 0x0C) return secure(c)
        return when (c.ins) {
            0xA4 -> if (c.p1 == 4) sw(if (c.data.contentEquals(AID).also { applet = it }) 0x9000 else 0x6A82)
                else sw(if (applet && fid(c.data) in files) 0x6982 else 0x6A82) // files need BAC
            0x84 -> bytes(8).also { challenge = it } + sw(0x9000)
            0x82 -> externalAuthenticate(c.data)
            else -> sw(0x6D00)
        }
    }

    private fun externalAuthenticate(data: ByteArray): ByteArray {
        val rndIcc = challenge ?: return sw(0x6985)
        challenge = null
        val seed = Util.computeKeySeed(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry, "SHA-1", true)
        val enc = Util.deriveKey(seed, Util.ENC_MODE)
        val mac = Util.deriveKey(seed, Util.MAC_MODE)
        val eIfd = data.copyOf(32)
        if (data.size != 40 || !mac(mac, eIfd).contentEquals(data.copyOfRange(32, 40))) return sw(0x6300)
        val s = crypt(Cipher.DECRYPT_MODE, enc, eIfd) // RND.IFD, RND.ICC, K.IFD
        if (!s.copyOfRange(8, 16).contentEquals(rndIcc)) return sw(0x6300)
        val kIcc = bytes(16)
        val eIcc = crypt(Cipher.ENCRYPT_MODE, enc, rndIcc + s.copyOf(8) + kIcc)
        val sessionSeed = ByteArray(16) { (s[16 + it].toInt() xor kIcc[it].toInt()).toByte() }
        keys = Util.deriveKey(sessionSeed, Util.ENC_MODE) to Util.deriveKey(sessionSeed, Util.MAC_MODE)
        ssc = ByteBuffer.wrap(rndIcc.copyOfRange(4, 8) + s.copyOfRange(4, 8)).long
        return eIcc + mac(mac, eIcc) + sw(0x9000)
    }

    private fun secure(c: CommandAPDU): ByteArray {
        val (enc, mac) = keys ?: return sw(0x6988)
        val dos = mutableMapOf<Int, ByteArray>()
        TLVInputStream(ByteArrayInputStream(c.data)).run {
            while (available() > 0) dos[readTag().also { readLength() }] = readValue()
        }
        val header = Util.pad(byteArrayOf(c.cla.toByte(), c.ins.toByte(), c.p1.toByte(), c.p2.toByte()), 8)
        val body = listOf(0x87, 0x97).mapNotNull { tag -> dos[tag]?.let { wrapDO(tag, it) } }.fold(header) { a, b -> a + b }
        if (!mac(mac, long(++ssc) + body).contentEquals(dos[0x8E])) return sw(0x6988).also { keys = null }
        val data = dos[0x87]?.let { Util.unpad(crypt(Cipher.DECRYPT_MODE, enc, it.copyOfRange(1, it.size))) }
        val le = dos[0x97]?.fold(0) { n, b -> n shl 8 or (b.toInt() and 0xFF) }?.takeIf { it > 0 } ?: 256
        var answer = ByteArray(0)
        val status = when (c.ins) {
            0xA4 -> if (data != null && fid(data) in files) 0x9000.also { selected = fid(data) } else 0x6A82
            0xB0 -> {
                val file = selected?.let { files[it] } ?: ByteArray(0)
                // A P1 with its high bit set is read here as part of the offset into the selected
                // file, with that bit dropped, whereas ISO 7816-4 READ BINARY reads such a P1 as a
                // short EF identifier and takes the offset from P2 alone.
                val offset = c.p1 and 0x7F shl 8 or c.p2
                if (offset >= file.size) 0x6B00 else 0x9000.also { answer = file.copyOfRange(offset, minOf(file.size, offset + le)) }
            }
            else -> 0x6D00
        }
        val do87 = if (answer.isEmpty()) ByteArray(0) else wrapDO(0x87, byteArrayOf(1) + crypt(Cipher.ENCRYPT_MODE, enc, Util.pad(answer, 8)))
        val do99 = wrapDO(0x99, sw(status))
        return do87 + do99 + wrapDO(0x8E, mac(mac, long(++ssc) + do87 + do99)) + sw(status)
    }

    private fun crypt(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
        Cipher.getInstance("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

    private fun mac(key: SecretKey, data: ByteArray) = Util.getMac("ISO9797Alg3Mac", key).doFinal(Util.pad(data, 8))
    private fun bytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
    private fun long(value: Long) = ByteBuffer.allocate(8).putLong(value).array()
    private fun sw(status: Int) = byteArrayOf((status shr 8).toByte(), status.toByte())
    private fun fid(data: ByteArray) = ByteBuffer.wrap(data).short

    companion object {
        private val AID = byteArrayOf(0xA0.toByte(), 0, 0, 2, 0x47, 0x10, 1)
        internal val chips = mutableMapOf<List<Byte>, PassportChip>()
    }
}

/** Robolectric shadow of IsoDep whose transceive reaches the PassportChip that made the tag. */
@Implements(IsoDep::class)
class ShadowChipIsoDep : ShadowIsoDep() {
    private var tag: Tag? = null

    @Implementation
    override fun __constructor__(tag: Tag) {
        this.tag = tag
    }

    /**
     * This transceive works without a prior connect(), unlike Android's IsoDep, which throws
     * IllegalStateException when the technology is not connected.
     */
    @Implementation
    override fun transceive(data: ByteArray): ByteArray =
        tag?.let { PassportChip.chips[it.id.toList()] }?.transceive(data) ?: throw TagLostException()
}
