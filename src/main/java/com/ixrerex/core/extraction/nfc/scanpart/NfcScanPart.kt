package com.ixrerex.core.extraction.nfc.scanpart

import android.app.Activity
import com.ixrerex.core.Controller
import com.ixrerex.core.extraction.mrz.model.MrzDataModel
import com.ixrerex.core.extraction.nfc.core.NfcControllerInterface
import com.ixrerex.core.model.SubscriberWithUpdate
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexScanMode
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReason
import com.ixrerex.sdk.views.IxrerexAnimationView
import ixrerex.nfc.b
import ixrerex.nfc.q
import ixrerex.nfc.s
import net.sf.scuba.smartcards.CardServiceException

/**
 * Reads the chip of a physical ID document through the NFC controller: the read's updates become
 * scan steps and its result ends the part with the chip data.
 */
class NfcScanPart(
    controller: Controller,
    credential: IxrerexIDCredential,
    scanPartModel: PhysicalIdScanPartModel,
    scanPartInterface: IxrerexScanPartInterface,
    private val nfcController: NfcControllerInterface
) : ScanPart<PhysicalIdScanPartModel>(controller, credential, scanPartModel, scanPartInterface),
    SubscriberWithUpdate<q, q> {

    override val scanMode = IxrerexScanMode.NFC

    override val isCancelable = true

    override val hasFallback = false

    /**
     * Reader mode runs on the activity that the controller was created with.
     */
    override fun start() {
        super.start()
        // Start fails with an exception when the model holds no MRZ data, for example when
        // documentData is null.
        val mrz = scanPartModel.documentData as MrzDataModel
        // Built from the MRZ's document number, birth date and expiry date, in this order.
        nfcController.tagAccessSpec = s(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry)
        nfcController.certificateModel = controller.dataManager.get(b::class.java)
        // Set before the reader is enabled and started.
        nfcController.subscriber = this
        nfcController.setEnabled(true)
        // A context that is not an Activity is passed as null.
        nfcController.start(controller.context as? Activity)
        sendScanStep(IxrerexScanStep.PREPARE)
    }

    override fun cancel() {
        // Reading stops before the base class unbinds the part and tells the app.
        stopReading()
        super.cancel()
    }

    /**
     * Readies the reader for the document again, as on start.
     */
    override fun retry(reason: IxrerexRetryReason) = start()

    override fun onUpdate(update: q) {
        // Progress 0 marks the start of the read. Any other value is reported as PROCESSING, with
        // the progress as data.
        sendScanStep(if (update.progress == 0) IxrerexScanStep.STARTED else IxrerexScanStep.PROCESSING, update.progress)
    }

    override fun onResult(result: q) {
        // The reader stops before the part completes and reports CAN_FINISH with its model.
        stopReading()
        scanPartModel.chipData = result
        scanPartModel.isComplete = true
        sendScanStep(IxrerexScanStep.CAN_FINISH, scanPartModel)
    }

    /**
     * A failed read asks for the document again; the code is the chip's status word, if any.
     */
    override fun onError(error: Throwable) {
        // -1 when the error is not a CardServiceException and so has no status word.
        val code = (error as? CardServiceException)?.sw ?: -1
        // Falls back to toString() when the error has no message.
        sendScanStep(IxrerexScanStep.RETRY, IxrerexRetryReason(code, error.message ?: error.toString()))
    }

    override fun getHelpAnimation(animationView: IxrerexAnimationView) {
        // no-op
    }

    private fun stopReading() {
        nfcController.setEnabled(false)
        nfcController.stop()
    }
}
