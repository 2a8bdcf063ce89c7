package com.ixrerex.sdk.interfaces

import com.ixrerex.sdk.enums.IxrerexScanStep

/**
 * Implemented by the app: receives what a running scan part reports.
 */
interface IxrerexScanPartInterface {

    /**
     * The scan part reached [scanStep]; [data] is what goes with it (a retry reason, the finished
     * scan-part model, ...) or null.
     */
    fun onScanStep(scanStep: IxrerexScanStep, data: Any?)

    /**
     * The scan part was cancelled and reports nothing more until it is started again.
     */
    fun onScanPartCancelled()

    /**
     * The scan part's step and result were cleared.
     */
    fun onScanPartReset() {}
}
