package com.jallelor.sdk.contract

import com.jallelor.sdk.claim.AssuranceType

/** Opens the capture screen for a claim. */
internal interface Launcher {
    fun launch(assuranceType: AssuranceType)
}
