package com.ixrerex.core.models

import com.ixrerex.core.model.StaticModel
import com.ixrerex.sdk.enums.IxrerexScanStep

/**
 * The state of one scan part: the last step it reported and whether it completed.
 */
open class ScanPartModel : StaticModel {
    /**
     * Null until the first step is reported, and again after a reset.
     */
    var scanStep: IxrerexScanStep? = null
    var isComplete: Boolean = false
}
