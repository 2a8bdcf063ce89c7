/*
 * Runs NfcPlugin under Robolectric with a shadowed ISO-DEP and a stub passport chip. setUp turns
 * the NFC feature on and preloads the plugin. start opens a scan part and lets reader mode come
 * on, and presentTag hands the chip to the adapter and waits for the last step to be CAN_FINISH or
 * RETRY. Each test then reads the scan steps that the app callback collected, in order, with their
 * data.
 */
package com.ixrerex.core.extraction.nfc

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import com.ixrerex.core.Controller
import com.ixrerex.core.ServiceLocator
import com.ixrerex.core.extraction.mrz.model.MrzDataModel
import com.ixrerex.core.extraction.nfc.core.NfcControllerInterface
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.PhysicalIdScanPartModel.*
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.credentials.IxrerexCredentialCategory
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexCredentialPart.FRONT
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.enums.IxrerexScanStep.*
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReason
import ixrerex.nfc.b
import java.time.Duration
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PassportChip
import stubs.ShadowChipIsoDep
import support.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowChipIsoDep::class])
class NfcPluginTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val controller = Controller(activity)
    private val plugin = NfcPlugin()
    private val steps = mutableListOf<Pair<IxrerexScanStep, Any?>>()
    private var cancelled = false
    private val app = object : IxrerexScanPartInterface {
        override fun onScanStep(scanStep: IxrerexScanStep, data: Any?) { steps += scanStep to data }
        override fun onScanPartCancelled() { cancelled = true }
    }
    /**
     * The chip holds a TD3 MRZ for NLD with document number NP7654321, birth 850704 and expiry
     * 310212, plus a DG11 with a place of birth. The default model gives the same three values, so
     * its access key opens the chip.
     */
    private val chip = PassportChip(
        MRZInfo.createTD3MRZInfo("P", "NLD", "JANSEN", "PIETER", "NP7654321", "NLD", "850704", Gender.MALE, "310212", ""),
        DG11File("JANSEN<<PIETER", null, null, "19850704", listOf("UTRECHT"), null, null, null, null, null, null, null, null)
    )

    /**
     * The nfc flag marks the FRONT part as having a chip; country and document number are varied
     * so that the plugin refuses the model or the chip refuses the key.
     */
    private fun model(country: String = "NLD", nfc: Boolean = true, documentNumber: String = "NP7654321") =
        PhysicalIdScanPartModel(Selection(Country(country), Variant(mapOf(FRONT to Part(nfc)))), FRONT, MrzDataModel(documentNumber, "850704", "310212"))

    private fun nfc(present: Boolean) = shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, present)

    @Before
    fun setUp() {
        nfc(true)
        plugin.preload(controller)
    }

    /** Starts the scan part as the core does; reader mode comes on 250 ms later. */
    private fun start(model: PhysicalIdScanPartModel) = plugin.getScanPart(controller, IxrerexIDCredential("passport"), model, app).also {
        it.start()
        // Idling 300 ms passes the 250 ms delay, so reader mode is on when start returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    private fun presentTag() {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(chip.tag())
        waitFor { steps.last().first == CAN_FINISH || steps.last().first == RETRY }
    }

    @Test
    fun readsChipThroughPlugin() {
        val model = model()
        assertTrue(plugin.isUsable(controller, model))
        assertEquals("NLD", model.documentData?.issuingCountry)
        start(model)
        presentTag()
        // STARTED comes only once a tag is read, as tagAfterCancelIsIgnored shows; a finished read
        // turns reader mode off again.
        assertEquals(listOf(PREPARE, STARTED, PROCESSING, PROCESSING, CAN_FINISH), steps.map { it.first })
        assertTrue(model.isComplete)
        assertEquals("JANSEN", model.chipData?.mrzInfo?.primaryIdentifier)
        assertEquals(listOf("UTRECHT"), model.chipData?.additionalPersonalDetails?.placeOfBirth)
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode)
    }

    @Test
    fun rejectsWrongInputAndDevices() {
        val face = IxrerexCredential("face", IxrerexCredentialCategory.FACE)
        val noMrz = PhysicalIdScanPartModel(Selection(Country("NLD"), Variant(mapOf(FRONT to Part(true)))), FRONT)
        // Each wrong argument must throw IllegalArgumentException with exactly this message.
        for ((message, call) in listOf(
            "credential needs to be instance of IxrerexIDCredential" to { plugin.getScanPart(controller, face, model(), app) },
            "scanPart needs to be instance of PhysicalIdScanPartModel" to { plugin.getScanPart(controller, IxrerexIDCredential("id"), ScanPartModel(), app) },
            "documentData needs to be instance of MrzDataModel" to { plugin.getScanPart(controller, IxrerexIDCredential("id"), noMrz, app) }
        )) {
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { call() }.message)
        }
        // isUsable is false for a plain scan part, with no MRZ data, with no chip on the part, for
        // the country UTO and on a device without NFC.
        assertFalse(plugin.isUsable(controller, ScanPartModel()))
        assertFalse(plugin.isUsable(controller, noMrz))
        assertFalse(plugin.isUsable(controller, model(nfc = false)))
        val utopia = model(country = "UTO")
        assertFalse(plugin.isUsable(controller, utopia))
        // The issuing country is still read from the selection when the model is refused.
        assertEquals("UTO", utopia.documentData?.issuingCountry)
        nfc(false)
        assertFalse(plugin.isUsable(controller, model()))
        // A controller preloaded while the device lacks NFC gets no chip-certificate model.
        val withoutNfc = Controller(activity).also { plugin.preload(it) }
        assertNull(withoutNfc.dataManager.get(b::class.java))
    }

    @Test
    fun tagAfterCancelIsIgnored() {
        val scanPart = start(model())
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode)
        scanPart.cancel()
        assertTrue(cancelled)
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode)
        // The product's own controller, as NfcPlugin gets it; a read it took would run on an nfc-read thread.
        (ServiceLocator.getServiceImplementation(NfcControllerInterface::class.java) as NfcAdapter.ReaderCallback)
            .onTagDiscovered(chip.tag())
        // Joins any read thread the tag started, for up to 5 s each, then idles the main looper so
        // that posted results would reach the callback; only PREPARE may remain.
        Thread.getAllStackTraces().keys.filter { it.name == "nfc-read" }.forEach { it.join(5_000) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(PREPARE), steps.map { it.first })
    }

    @Test
    fun chipErrorBecomesRetry() {
        // A wrong document number gives an access key the chip refuses, so the read fails and the
        // scan part asks for a retry.
        val model = model(documentNumber = "NP0000000")
        val scanPart = start(model)
        presentTag()
        assertEquals(listOf(PREPARE, STARTED, RETRY), steps.map { it.first })
        val reason = steps.last().second as IxrerexRetryReason
        assertTrue(reason.message.contains("BAC"))
        assertFalse(model.isComplete)
        // A retry makes the reader ready for the document again.
        scanPart.retry(reason)
        assertEquals(PREPARE, model.scanStep)
    }
}
