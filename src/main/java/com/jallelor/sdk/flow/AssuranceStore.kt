package com.jallelor.sdk.flow

import com.jallelor.sdk.claim.AssuranceType

/**
 * Takes the claim's assurance type once the camera and encoder are known, and sets up the capture
 * that it asks for.
 */
internal interface AssuranceStore {
    /**
     * FrameRouter implements this by launching a state change on its controller.
     */
    fun update(assuranceType: AssuranceType)
}
