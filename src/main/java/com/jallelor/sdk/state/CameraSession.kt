/*
 * Runs a camera liveness session on top of FaceScanner. A SessionRecorder is built from the camera
 * preview size and relative orientation, and it is rebuilt whenever either changes. Its callbacks
 * are turned into emissions on the shared flows that drive hints, progress, crop rect and encoder
 * input. Incoming frames go through face detection in handleCameraEvent. Once the state holder is
 * ready, those frames are also passed to the encoder. analyzeFrame maps the encoder's face path to
 * a lighting state. The init block starts the sensor sampler and the state holder before launching
 * the three flow collectors. doStop shuts things down in a fixed order.
 */
package com.jallelor.sdk.state

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import com.jallelor.sdk.assurance.AssuranceTracker
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.core.SessionRecorder
import com.jallelor.sdk.core.exception.InvalidOptionsException
import com.jallelor.sdk.core.exception.UnexpectedErrorException
import com.jallelor.sdk.detection.FacePath
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.capture.CameraFrame
import com.jallelor.sdk.events.CameraEvent
import com.jallelor.sdk.events.EncoderAction
import com.jallelor.sdk.events.FaceDetectionState
import com.jallelor.sdk.contract.FaceDetector2
import com.jallelor.sdk.streaming.FaceEvent
import com.jallelor.sdk.events.FaceState
import com.jallelor.sdk.events.HintEvent
import com.jallelor.sdk.events.LightingState
import com.jallelor.sdk.pipeline.LightingStateMapper
import com.jallelor.sdk.contract.SamplingController
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.session.SessionNotifier
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

internal class CameraSession(
    private val context: Context,
    cameraInfo: CameraInfo,
    claimResponse: ClaimResponse,
    private val faceDetector: FaceDetector2,
    private val cropRectLA: MutableStateFlow<FaceDetectionState?>,
    private val cameraEvents: MutableSharedFlow<CameraEvent?>,
    private val cameraPreviewSize: StateFlow<Size?>,
    private val laViewState: MutableStateFlow<LightingState?>,
    private val laViewActions: MutableSharedFlow<HintEvent?>,
    private val laProcessProgress: MutableSharedFlow<FaceState?>,
    private val rendererDisplay: StateFlow<Size?>,
    displayOrientation: StateFlow<Orientation?>,
    relativeOrientation: StateFlow<Orientation?>,
    scannerEvents: MutableSharedFlow<ScannerEvent?>,
    private val encoderActions: MutableSharedFlow<EncoderAction>,
    streamerActions: MutableSharedFlow<FaceEvent?>,
    private val frameCount: MutableStateFlow<Int?>,
    selfieBitmap: MutableStateFlow<Bitmap?>,
    faceFeatureFlow: MutableSharedFlow<FaceFeature?>,
    private val sensorSampler: SamplingController,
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
     * Its isEnabled flag decides whether crop-rect callbacks add a warning hint and whether bounds
     * callbacks expose real rectangles.
     */
    private val assuranceTracker: AssuranceTracker = AssuranceTracker(context)
    /**
     * Stays null until preview size and relative orientation have both arrived. Every use goes
     * through a safe call, so frames before then reach no encoder.
     */
    private var encoder: SessionRecorder? = null
    /**
     * Last renderer display size. New recorders use it as their display size, and the screen's
     * pixel metrics are used until it is set.
     */
    private var previewSize: Size? = null

    /**
     * One callbacks object is handed to every recorder, so it keeps working across recorder
     * replacements.
     */
    private val sessionCallbacks: SessionRecorder.Callbacks = object : SessionRecorder.Callbacks {
        override fun onProgress(progress: Double, elapsedSeconds: Double) {
            emitProgress(progress, elapsedSeconds)
        }

        // Reads the current encoder when the coroutine runs. The frame action is emitted with
        // false here, whereas handleCameraEvent uses true. After that come the face rect, the
        // feedback hint carrying complete, and handleFrame with the same frame index.
        override fun onFaceFrame(frame: CameraFrame, complete: Boolean, faceProportionalRectF: RectF) {
            launch {
                stateHolder.markFrameReceived()
                encoder?.apply {
                    encoderActions.emit(EncoderAction.FrameAction(frame, false, getFrameIndex()))
                    cameraEvents.emit(CameraEvent.FaceRect(faceProportionalRectF))
                    laViewActions.emit(HintEvent.FeedbackHintEvent(complete))
                    handleFrame(frame, getFrameIndex())
                }
            }
        }

        // Publishes the crop rect and then resets the feedback hint to false. The warning hint
        // follows only while assurance tracking is enabled.
        override fun onCropRect(cropRect: Rect, cropRectFNormalised: RectF) {
            launch {
                cropRectLA.emit(FaceDetectionState(cropRect, cropRectFNormalised))
                laViewActions.emit(HintEvent.FeedbackHintEvent(false))
                if (assuranceTracker.isEnabled) { laViewActions.emit(HintEvent.WarningHintEvent) }
            }
        }

        override fun onBounds(faceRect: Rect, cropRect: Rect, outerRect: Rect, innerRect: Rect) {
            launch {
                // Bounds are only exposed when assurance tracking is enabled; otherwise observers
                // get IdleHintEvent.
                laViewActions.emit(
                    if (assuranceTracker.isEnabled) HintEvent.Bounds(faceRect, cropRect, outerRect, innerRect)
                    else HintEvent.IdleHintEvent
                )
            }
        }

        // Every recorder error reaches observers wrapped as an UnexpectedErrorException.
        override fun onError(exception: Exception) {
            launch { emitError(UnexpectedErrorException(context, exception)) }
        }

        private fun emitProgress(progress: Double, elapsedSeconds: Double) {
            launch { laProcessProgress.emit(FaceState(progress, elapsedSeconds)) }
        }
    }

    init {
        // The timeout is converted from seconds to milliseconds. Dividing it by samplingInterval
        // gives the sample count, truncated toward zero. For example, 30 seconds gives 30000, and
        // with an interval of 500 that makes 60 samples. A null sessionConfig throws here.
        val timeout = (claimResponse.sessionConfig!!.timeoutSeconds * 1000).toLong()
        sensorSampler.startSampling(claimResponse.sessionConfig!!.samplingInterval, (timeout / claimResponse.sessionConfig!!.samplingInterval).toInt())
        stateHolder.start(claimResponse.faceSettings)
        // Each collector runs in its own coroutine until the session's job ends.
        launch { listenForOrientationChanges(cameraInfo, claimResponse, relativeOrientation) }
        launch { listenForPreviewSizeChanges() }
        launch { listenForInvalidOrientation(displayOrientation) }
    }

    /**
     * The sensor sampler stops first, then the encoder, then face detection; then the session's
     * job ends, so frames still arriving are dropped instead of showing a no-face hint.
     */
    override fun doStop() {
        sensorSampler.stop()
        encoder?.stop()
        faceDetector.stop()
        super.doStop()
    }

    override fun getRetryCount() = 3

    /**
     * Returns at once after stop. Detection runs on every frame, but the ready notification, hide
     * hint and true frame action only start once the state holder is ready. From then on they
     * repeat on every frame, not just the first.
     */
    override suspend fun handleCameraEvent(event: CameraFrame) {
        if (!job.isActive) return
        detectFace(event)
        if (!stateHolder.isReady) return
        SessionNotifier.notifyReady(this)
        laViewActions.emit(HintEvent.HideHintEvent)
        encoder?.let { encoderActions.emit(EncoderAction.FrameAction(event, true, it.getFrameIndex())) }
    }

    override suspend fun analyzeFrame(
        event: CameraFrame, bitmap: Bitmap, feature: FaceFeature?
    ) {
        // The whole bitmap is passed as the region. A null result, whether from a missing encoder
        // or a null path, is mapped as NO_FACE_PATH. A FINISHED lighting state also sends a
        // completed feedback hint.
        encoder?.processFrame(event, bitmap, feature, Rect(0, 0, bitmap.width, bitmap.height))
            .run {
                LightingStateMapper.fromPath(this ?: FacePath.NO_FACE_PATH)
                    .run {
                        laViewState.emit(this)
                        if (this == LightingState.FINISHED) {
                            laViewActions.emit(HintEvent.FeedbackHintEvent(true))
                        }
                    }
            }
    }

    private suspend fun listenForOrientationChanges(
        cameraInfo: CameraInfo,
        claimResponse: ClaimResponse,
        relativeOrientation: StateFlow<Orientation?>
    ) {
        // combine emits again whenever either value changes once both are non-null. A device
        // rotation that changes relative orientation therefore builds a fresh recorder with the
        // same callbacks.
        combine(cameraPreviewSize.filterNotNull(), relativeOrientation.filterNotNull()) { a, b -> Pair(a, b) }
            .collect { (cameraPreviewSize, relativeOrientation) ->
                val displaySize = previewSize
                    ?: context.resources.displayMetrics.let { m -> Size(m.widthPixels, m.heightPixels) }
                val recorder = SessionRecorder(
                    context,
                    cameraInfo,
                    cameraPreviewSize,
                    displaySize,
                    claimResponse.sessionConfig!!,
                    sessionCallbacks,
                    relativeOrientation
                )
                // Callbacks and frame handlers read the encoder at call time, so they switch to
                // the new recorder from the next event on; the one it replaces is stopped.
                encoder?.stop()
                encoder = recorder
                // Publishes the new recorder's current frame index.
                frameCount.emit(recorder.getFrameIndex())
            }
    }

    private suspend fun listenForPreviewSizeChanges() {
        // Keeps the size for recorders built later and updates the current one immediately.
        rendererDisplay.filterNotNull().collect {
            previewSize = it
            encoder?.setPreviewSize(it)
        }
    }

    // Only known, non-portrait orientations are reported as errors
    private suspend fun listenForInvalidOrientation(displayOrientation: StateFlow<Orientation?>) {
        // A null orientation is filtered out, because null?.not() == true is false.
        displayOrientation.filter { it?.isPortrait?.not() == true }
            .collect {
                emitError(InvalidOptionsException(context, "Liveness Assurance is currently only supported in portrait orientation (currently: $it)"))
            }
    }
}
