package ixrerex.nfc

import android.os.Handler
import android.os.Looper
import com.ixrerex.commons.log.Log
import com.ixrerex.core.model.SubscriberWithUpdate
import kotlin.concurrent.thread
import net.sf.scuba.smartcards.CardServiceException
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.LDSFile
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File

/**
 * Reads a passport chip through [cardService] with JMRTD, off the main thread: selects the
 * passport application, gets access with [accessKey] (PACE where the chip offers it, else BAC),
 * reads DG1 and DG11 and reports progress, result or error to the subscriber on the main thread.
 * The chip's issuing state must be accepted by [certificateModel].
 */
class m(
    private val certificateModel: b,
    private val cardService: o,
    private val accessKey: s
) {
    /**
     * Subscriber callbacks always run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var subscriber: SubscriberWithUpdate<q, q>? = null

    /**
     * This is written on the read thread and read from others.
     */
    @Volatile
    private var running = false

    fun subscribe(subscriber: SubscriberWithUpdate<q, q>?) {
        this.subscriber = subscriber
    }

    /**
     * True while a read is running.
     */
    fun b(): Boolean = running

    /**
     * Starts the read on its own thread.
     */
    fun c() {
        // It is set before the thread starts, so b() is true as soon as c() returns.
        running = true
        thread(name = "nfc-read") {
            // The result is either a q or the Exception thrown by read.
            val result = try {
                read()
            } catch (e: Exception) {
                Log.e(TAG, "Chip read failed", e)
                e
            } finally {
                // The card is closed and running cleared before the result is posted, so
                // subscribers see b() false.
                cardService.close()
                running = false
            }
            handler.post {
                if (result is q) subscriber?.onResult(result) else subscriber?.onError(result as Exception)
            }
        }
    }

    private fun read(): q {
        // Progress goes 0, 30, 70, then the result at 100.
        update(0)
        val service = PassportService(
            cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
            PassportService.DEFAULT_MAX_BLOCKSIZE, false, true
        )
        service.open()
        // PACE where the chip offers it in EF.CardAccess, BAC otherwise
        val pace = try {
            val info = CardAccessFile(service.getInputStream(PassportService.EF_CARD_ACCESS))
                .securityInfos.filterIsInstance<PACEInfo>().first()
            service.doPACE(accessKey, info.objectIdentifier, PACEInfo.toParameterSpec(info.parameterId), info.parameterId)
            true
        } catch (e: Exception) {
            false
        }
        // The applet is selected after PACE, told whether PACE succeeded.
        service.sendSelectApplet(pace)
        if (!pace) {
            service.doBAC(accessKey)
        }
        // EF.COM is read first to learn whether the chip has DG11.
        val com = COMFile(service.getInputStream(PassportService.EF_COM))
        update(30)
        val mrzInfo = DG1File(service.getInputStream(PassportService.EF_DG1)).mrzInfo
        // This check comes before DG11 is read; a rejected state ends the read as an error.
        if (!certificateModel.a(mrzInfo.issuingState)) {
            throw CardServiceException("Chips of ${mrzInfo.issuingState} are not accepted")
        }
        update(70)
        val details = if (LDSFile.EF_DG11_TAG in com.tagList) {
            AdditionalPersonalDetails(DG11File(service.getInputStream(PassportService.EF_DG11)))
        } else {
            null
        }
        return q(100, mrzInfo, details)
    }

    private fun update(progress: Int) {
        handler.post { subscriber?.onUpdate(q(progress)) }
    }

    private companion object {
        private const val TAG = "NfcRead"
    }
}
