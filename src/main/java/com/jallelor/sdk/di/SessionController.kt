/*
 * Holds the current camera info and claim response and, on each transition, picks the frame
 * analyzer for the step's assurance type. transitionState runs under a mutex, so the two fields
 * and stateHandler change together. The face detector and capture controller are built lazily once
 * and shared by every analyzer this controller creates, so switching steps reuses them.
 */
package com.jallelor.sdk.di

import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.claim.AssuranceType
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.contract.CaptureController
import com.jallelor.sdk.contract.FaceDetector2
import com.jallelor.sdk.contract.FrameAnalyzer
import com.jallelor.sdk.state.CameraSession
import com.jallelor.sdk.state.CameraSessionController
import com.jallelor.sdk.state.FaceAnalyzer
import com.jallelor.sdk.state.StatusSession
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SessionController(
    val di: SessionComponent,
) {
    /**
     * Makes concurrent transitionState callers suspend and run one at a time, so an analyzer is
     * never built from one call's camera info and another call's step.
     */
    private val mutex = Mutex()

    var currentStep: ClaimResponse? = null
    /**
     * Only updateStep assigns it; it stays null until a transition arrives with both camera info
     * and step non-null.
     */
    var stateHandler: FrameAnalyzer? = null
        private set
    var sessionState: CameraInfo? = null

    /**
     * Built on first use by either analyzer kind and then reused for every later step.
     */
    private val faceDetector: FaceDetector2 by lazy {
        FaceAnalyzer(
            di.context,
            di.sessionOptions.faceDetector,
            di.sessionState.messageText,
            di.sessionState.faceDetectorFPS,
        )
    }

    /**
     * Only StatusSession uses it, so it is never built while only liveness steps occur.
     */
    private val captureController: CaptureController by lazy {
        CameraSessionController(
            di.context,
            di.sessionState.claimResponse.asStateFlow(),
            di.sessionState.lightingEvents,
            di.sessionState.cameraConfig.asStateFlow(),
            di.sessionState.qualityEvents.asSharedFlow(),
            di.deviceProfile,
        )
    }

    /**
     * If either sessionState or currentStep is null, nothing is assigned and the previous analyzer
     * stays; for example, transitionState(null, step) keeps the old stateHandler. The when is used
     * as an expression with no else branch, so it compiles only if these two cases cover every
     * AssuranceType.
     */
    private fun updateStep() {
        sessionState?.let { state ->
            currentStep?.let { step ->
                stateHandler = when (step.type) {
                    // A liveness step gets a CameraSession fed with the shared sampling controller
                    // and the orientation, hint and progress flows.
                    AssuranceType.LIVENESS -> {
                        CameraSession(
                            di.context,
                            state,
                            step,
                            faceDetector,
                            di.sessionState.faceDetectionState,
                            di.sessionState.cameraEvents,
                            di.sessionState.previewSize.asStateFlow(),
                            di.sessionState.lightingState,
                            di.sessionState.hintEvents,
                            di.sessionState.processProgress,
                            di.sessionState.rendererDisplay.asStateFlow(),
                            di.sessionState.orientation.asStateFlow(),
                            di.sessionState.relativeOrientation.asStateFlow(),
                            di.sessionState.scannerEvents,
                            di.sessionState.encoderActions,
                            di.sessionState.faceEvents,
                            di.sessionState.frameCounter,
                            di.sessionState.previewBitmap,
                            di.sessionState.faceFeatureEvents,
                            di.samplingController,
                        )
                    }

                    // A genuine-presence step gets a StatusSession that also uses the capture
                    // controller and emits capture, progress and result events.
                    AssuranceType.GENUINE_PRESENCE_ASSURANCE -> {
                        StatusSession(
                            di.context,
                            di.sessionOptions,
                            state,
                            step,
                            captureController,
                            faceDetector,
                            di.sessionState.faceEvents,
                            di.sessionState.qualityState,
                            di.sessionState.overlayEvents.asSharedFlow(),
                            di.sessionState.captureEvents,
                            di.sessionState.progressEvents,
                            di.sessionState.cameraFPS.asStateFlow(),
                            di.sessionState.rendererFPS.asStateFlow(),
                            di.sessionState.lightingEvents,
                            di.sessionState.frameCounter,
                            di.sessionState.orientation.asStateFlow(),
                            di.sessionState.scannerEvents,
                            di.sessionState.encoderActions,
                            di.sessionState.previewBitmap,
                            di.sessionState.resultEvents,
                            di.sessionState.faceFeatureEvents,
                        )
                    }
                }
            }
        }
    }

    /**
     * The previous analyzer is simply replaced; nothing here stops or releases it.
     */
    suspend fun transitionState(newState: CameraInfo?, step: ClaimResponse?) {
        mutex.withLock {
            sessionState = newState
            currentStep = step
            updateStep()
        }
    }
}
