package ixrerex.nfc

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import java.io.IOException
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU

/**
 * Opens an NFC tag as an ISO-DEP card for JMRTD. Nothing touches the tag before [open], so a tag
 * without ISO-DEP fails inside the read, not where the tag was discovered.
 */
class o(private val tag: Tag) : CardService() {
    private var isoDep: IsoDep? = null

    override fun open() {
        // A second open while connected does nothing.
        if (isOpen) return
        val isoDep = IsoDep.get(tag) ?: throw CardServiceException("Tag has no ISO-DEP technology")
        try {
            isoDep.connect()
            // The timeout is 5000 ms per transceive, set after connect.
            isoDep.timeout = TIMEOUT_MS
        } catch (e: IOException) {
            throw CardServiceException("Could not connect to the tag", e)
        }
        this.isoDep = isoDep
        state = SESSION_STARTED_STATE
    }

    /**
     * False after close or once the tag drops.
     */
    override fun isOpen(): Boolean = isoDep?.isConnected == true

    override fun transmit(command: CommandAPDU): ResponseAPDU {
        val isoDep = isoDep ?: throw CardServiceException("Card service is not open")
        try {
            // IOException is wrapped so JMRTD only sees CardServiceException.
            return ResponseAPDU(isoDep.transceive(command.bytes))
        } catch (e: IOException) {
            throw CardServiceException("Could not transmit to the tag", e)
        }
    }

    override fun getATR(): ByteArray? = isoDep?.historicalBytes

    override fun close() {
        // close works even if the service was never opened, and always ends in the stopped state.
        try {
            isoDep?.close()
        } catch (e: IOException) {
            // the tag is gone already
        }
        isoDep = null
        state = SESSION_STOPPED_STATE
    }

    /**
     * Also true for a TagLostException wrapped by transmit or open.
     */
    override fun isConnectionLost(e: Exception): Boolean =
        e is TagLostException || e.cause is TagLostException

    private companion object {
        private const val TIMEOUT_MS = 5000
    }
}
