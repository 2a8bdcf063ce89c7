package com.jallelor.sdk.di

import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.capture.CameraFrame
import com.jallelor.sdk.claim.AssuranceType
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.contract.SessionStream
import com.jallelor.sdk.flow.AssuranceStore
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Hands each camera frame to the analyzer that [SessionController] holds for the current claim
 * step, and has the controller build that analyzer once the claim's assurance type is known.
 */
internal class FrameRouter(
    private val controller: SessionController,
    private val cameraInfo: StateFlow<CameraInfo?>,
    private val claimResponse: StateFlow<ClaimResponse?>,
    frames: SharedFlow<CameraFrame?>,
) : BaseCoroutineScope(), SessionStream, AssuranceStore {
    init {
        // Runs for the router's lifetime. Null frames are skipped, and frames that arrive before
        // the controller has a handler are dropped.
        launch { frames.filterNotNull().collect { controller.stateHandler?.handleCameraEvent(it) } }
    }

    override fun update(assuranceType: AssuranceType) {
        // The claim response goes to the controller only when its type matches the given assurance
        // type; otherwise null is passed. Both values are read when the coroutine runs, not when
        // update is called.
        launch { controller.transitionState(cameraInfo.value, claimResponse.value?.takeIf { it.type == assuranceType }) }
    }

    /**
     * The handler is stopped before the scope is cancelled.
     */
    override fun doStop() {
        controller.stateHandler?.stop()
        super.doStop()
    }
}
