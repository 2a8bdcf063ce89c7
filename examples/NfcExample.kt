package examples

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import com.ixrerex.core.Controller
import com.ixrerex.core.extraction.mrz.model.MrzDataModel
import com.ixrerex.core.extraction.nfc.NfcPlugin
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexCredentialPart
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import java.time.Duration
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PassportChip
import stubs.ShadowChipIsoDep

/**
 * Does the SDK core's part for NFC chip reading: builds the controller and the models, asks
 * NfcPlugin whether it is usable, preloads it, starts its scan part on an activity, presents the
 * passport (the stand-in chip) and prints what the scan part reported.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowChipIsoDep::class])
class NfcExample {
    @Test
    fun run() {
        // The device: NFC hardware and a passport whose chip holds DG1 and DG11.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without FEATURE_NFC the device reports no NFC hardware.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // The document number, birth date and expiry date here match the MrzDataModel below. Under
        // the ICAO chip access scheme the chip's access key is derived from these three values.
        val chip = PassportChip(
            MRZInfo.createTD3MRZInfo("P", "NLD", "DE VRIES", "ANNA MARIA", "NX1234567", "NLD", "900115", Gender.FEMALE, "300101", ""),
            DG11File("DE VRIES<<ANNA MARIA", null, null, "19900115", listOf("AMSTERDAM"), listOf("DAMRAK 1", "AMSTERDAM"), null, "ENGINEER", null, null, null, null, null)
        )

        // The core's part: the controller (on the activity), an ID credential and the model with MRZ data.
        val controller = Controller(activity)
        val credential = IxrerexIDCredential("passport")
        val model = PhysicalIdScanPartModel(
            PhysicalIdScanPartModel.Selection(
                PhysicalIdScanPartModel.Country("NLD"),
                PhysicalIdScanPartModel.Variant(mapOf(IxrerexCredentialPart.FRONT to PhysicalIdScanPartModel.Part(nfc = true)))
            ),
            IxrerexCredentialPart.FRONT,
            MrzDataModel("NX1234567", "900115", "300101")
        )
        val plugin = NfcPlugin()
        // The plugin is preloaded before it is asked whether it is usable and before getScanPart.
        plugin.preload(controller)
        println("isUsable: ${plugin.isUsable(controller, model)}")
        val scanPart = plugin.getScanPart(controller, credential, model, object : IxrerexScanPartInterface {
            override fun onScanStep(scanStep: IxrerexScanStep, data: Any?) = println("step $scanStep: $data")
            override fun onScanPartCancelled() = println("cancelled")
        })
        println("scan part: ${scanPart.javaClass.simpleName}, mode ${scanPart.scanMode}")
        scanPart.start()

        // Reader mode comes on after 250 ms; then the passport is held to the phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Dispatched after the 300 ms idle, past the 250 ms delay before reader mode comes on.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(chip.tag())
        // At most 1000 rounds of 10 ms, about 10 s. The loop stops on completion or RETRY and
        // otherwise ends without failing.
        for (i in 0 until 1000) {
            if (model.isComplete || model.scanStep == IxrerexScanStep.RETRY) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // This is null if reading did not complete; the lines below then print null.
        val chipData = model.chipData
        println("holder: ${chipData?.mrzInfo?.primaryIdentifier}, ${chipData?.mrzInfo?.secondaryIdentifier}")
        println("document: ${chipData?.mrzInfo?.documentNumber}, issued by ${chipData?.mrzInfo?.issuingState}, expires ${chipData?.mrzInfo?.dateOfExpiry}")
        println("DG11: ${chipData?.additionalPersonalDetails?.toSparseArray()}")
        // Unloading is the last step, so a throw earlier in run() skips it.
        plugin.unload()
    }
}
