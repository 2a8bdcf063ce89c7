package com.ixrerex.core.scanpart

import com.ixrerex.core.Controller
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.network.ApiBinding
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.enums.IxrerexScanMode
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReason
import com.ixrerex.sdk.views.IxrerexAnimationView

/**
 * One step of a credential's capture. Keeps [scanPartModel] up to date and reports its steps to
 * the app's [IxrerexScanPartInterface]; a part that is an [ApiBinding] gets the backend's answers
 * while it runs.
 */
abstract class ScanPart<T : ScanPartModel>(
    val controller: Controller,
    val credential: IxrerexCredential,
    val scanPartModel: T,
    private val scanPartInterface: IxrerexScanPartInterface
) {
    abstract val scanMode: IxrerexScanMode

    abstract val isCancelable: Boolean

    abstract val hasFallback: Boolean

    open fun start() {
        // Cleared on every start, so a restarted part does not read as finished.
        scanPartModel.isComplete = false
        (this as? ApiBinding)?.let { controller.backendManager.bind(it) }
    }

    /**
     * Unbinds first, so no backend answer reaches a cancelled part, and then tells the app.
     */
    open fun cancel() {
        (this as? ApiBinding)?.let { controller.backendManager.unbind(it) }
        scanPartInterface.onScanPartCancelled()
    }

    /**
     * Starts the part again after it reported [IxrerexScanStep.RETRY] with [reason].
     */
    open fun retry(reason: IxrerexRetryReason) {
        // Repeats start's setup. BackendManager ignores a second bind of the same part.
        scanPartModel.isComplete = false
        (this as? ApiBinding)?.let { controller.backendManager.bind(it) }
    }

    /**
     * Clears the model's step and result state and tells the app.
     */
    open fun reset() {
        // Any backend binding is left as it is.
        scanPartModel.scanStep = null
        scanPartModel.isComplete = false
        scanPartInterface.onScanPartReset()
    }

    /**
     * Records [scanStep] in the model and reports it, with [data], to the app.
     */
    fun sendScanStep(scanStep: IxrerexScanStep, data: Any? = null) {
        // The model holds the new step before the app hears of it.
        scanPartModel.scanStep = scanStep
        scanPartInterface.onScanStep(scanStep, data)
    }

    abstract fun getHelpAnimation(animationView: IxrerexAnimationView)
}
