/*
 * Runs the flashing-colour capture on top of FaceScanner, where every camera frame goes through
 * face detection. While the SessionStateMachine runs, each frame goes to the encoder: the one
 * right after a flash step as a face frame, the rest as supplementary. Flash steps on
 * gpaViewFlashWithColor set pendingStep, which the next frame consumes. The machine's end callback
 * sets finished, after which nothing more is encoded.
 */
package com.jallelor.sdk.state

import android.content.Context
import android.graphics.Bitmap
import com.jallelor.sdk.R
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.capture.CameraFrame
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.contract.CaptureController
import com.jallelor.sdk.contract.FaceDetector2
import com.jallelor.sdk.core.exception.UnexpectedErrorException
import com.jallelor.sdk.crypto.SampleStats
import com.jallelor.sdk.events.EncoderAction
import com.jallelor.sdk.events.CaptureEvent
import com.jallelor.sdk.events.LightingEvent
import com.jallelor.sdk.events.OverlayEvent
import com.jallelor.sdk.events.ProgressEvent
import com.jallelor.sdk.events.QualityState
import com.jallelor.sdk.events.ResultEvent
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.flashing.FlashConfig
import com.jallelor.sdk.processing.FrameProcessingException
import com.jallelor.sdk.streaming.FaceEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The GENUINE_PRESENCE_ASSURANCE capture: frames are analyzed for the screen until the countdown
 * ends, then the screen flashes its colours and the frame after each flash is streamed as a face
 * frame, the others as supplementary frames.
 */
internal class StatusSession(
    private val context: Context,
    options: SdkConfig,
    cameraInfo: CameraInfo,
    claimResponse: ClaimResponse,
    private val captureController: CaptureController,
    faceDetector: FaceDetector2,
    streamerActions: MutableSharedFlow<FaceEvent?>,
    gpaViewState: MutableStateFlow<QualityState?>,
    gpaViewEvents: SharedFlow<OverlayEvent?>,
    private val gpaViewActions: MutableSharedFlow<CaptureEvent?>,
    gpaViewFlashWithColor: MutableSharedFlow<ProgressEvent?>,
    cameraFPS: StateFlow<SampleStats>,
    rendererFPS: StateFlow<SampleStats>,
    private val cameraActions: MutableSharedFlow<LightingEvent?>,
    private val frameCount: MutableStateFlow<Int?>,
    displayOrientation: StateFlow<Orientation?>,
    scannerEvents: MutableSharedFlow<ScannerEvent?>,
    private val encoderActions: MutableSharedFlow<EncoderAction>,
    selfieBitmap: MutableStateFlow<Bitmap?>,
    private val viewActions: MutableSharedFlow<ResultEvent?>,
    faceFeatureFlow: MutableSharedFlow<FaceFeature?>,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : FaceScanner(
    context,
    cameraInfo,
    claimResponse,
    faceDetector,
    displayOrientation,
    scannerEvents,
    streamerActions,
    faceFeatureFlow,
    selfieBitmap,
    defaultDispatcher
) {
    /**
     * One FlashConfig per entry of FLASH_COLORS; its size is also the face frame count given to
     * the encoder and the screen.
     */
    private val colors = FLASH_COLORS.map { FlashConfig(it) }

    /** Set by each flash step; the next frame is that step's face frame. */
    @Volatile private var pendingStep = false
    /**
     * Touched only in handleCameraEvent, so Ready is emitted once, on the first frame.
     */
    private var ready = false
    /**
     * Once true, frames still pass through face detection but are no longer encoded.
     */
    @Volatile private var finished = false

    /**
     * Drives the countdown and one STEP_MILLIS step per colour. The trailing lambda runs at its
     * end and turns a non-null error into an UnexpectedErrorException.
     */
    private val stateMachine = SessionStateMachine(
        context,
        this,
        SessionStateMachine.StartOptions(true),
        colors,
        STEP_MILLIS,
        cameraFPS,
        rendererFPS,
        gpaViewState,
        gpaViewActions,
        gpaViewFlashWithColor
    ) { error ->
        finished = true
        viewActions.emit(ResultEvent.UiStateInactive)
        if (error != null) emitError(UnexpectedErrorException(context, error))
    }

    init {
        stateHolder.start(claimResponse.faceSettings)
        launch { gpaViewEvents.filterNotNull().collect(StateEventCollector(stateMachine, this)) }
        launch { gpaViewFlashWithColor.collect { pendingStep = true } }
        launch {
            // The screen learns how many face frames to expect, one per colour, before it is told
            // to become active.
            frameCount.emit(colors.size)
            viewActions.emit(ResultEvent.UiStateActive)
        }
    }

    override fun getRetryCount() = 3

    override suspend fun handleCameraEvent(event: CameraFrame) {
        // After doStop cancels the scope's job, late frames are ignored outright.
        if (!job.isActive) return
        // The first frame tells that the screen and camera are up: the countdown may start.
        if (!ready) {
            ready = true
            gpaViewActions.emit(CaptureEvent.Ready)
        }
        detectFace(event)
        if (!stateMachine.isRunning || finished) return
        // Reading and then clearing the flag gives at most one face frame per set. For example,
        // two steps arriving before the next frame still give only one.
        val faceFrame = pendingStep
        pendingStep = false
        if (faceFrame) {
            stateHolder.markFrameReceived()
            handleFrame(event, colors.size)
        }
        // The ambient light goes with each frame; the monitor gives -1 while it has no reading.
        encoderActions.emit(EncoderAction.FrameAction(event, !faceFrame, colors.size, captureController.getLightLevel().takeIf { it >= 0 }))
        if (!faceFrame) gpaViewActions.emit(CaptureEvent.SupplementaryFrame)
    }

    /**
     * A non-null result writes the status text and a 0 to 100 quality onto the frame, e.g. 0.734
     * becomes 73, before the state machine sees it. A null result leaves the frame untouched.
     */
    override suspend fun analyzeFrame(event: CameraFrame, scaledFrame: Bitmap, feature: FaceFeature?) {
        try {
            captureController.processFrame(scaledFrame, feature)?.let {
                event.text = it.status
                event.quality = (it.quality * 100).roundToInt()
                ProcessCannyState(stateMachine, it).run()
            }
        } catch (e: FrameProcessingException) {
            // A processing failure is reported as a session error instead of reaching the scope's
            // handler.
            emitError(UnexpectedErrorException(context, e))
        }
    }

    /**
     * A camera paused for the flashes runs again; the light sensor is let go; then the session's
     * job ends, so frames still arriving are dropped.
     */
    override fun doStop() {
        // doStop cannot suspend, hence tryEmit, which drops the event if the flow's buffer is
        // full.
        cameraActions.tryEmit(LightingEvent.Resume)
        captureController.stop()
        super.doStop()
    }

    private companion object {
        const val STEP_MILLIS = 400
        /**
         * Six steps with red and blue repeating; editing this list changes the face frame count.
         */
        val FLASH_COLORS = listOf(
            R.color.jallelor_flash_red, R.color.jallelor_flash_green, R.color.jallelor_flash_blue,
            R.color.jallelor_flash_white, R.color.jallelor_flash_red, R.color.jallelor_flash_blue
        )
    }
}
