/*
 * Provides the shared base for face analysis of camera frames. Setup passes any omega value to the
 * detector and collects display orientations through OrientationCollector, which fills in
 * orientation. detectFace drops frames until that orientation exists. Otherwise it rotates the
 * frame, runs detection, stores the normalised face box on the frame, publishes the feature in a
 * separate coroutine, and hands everything to the subclass through analyzeFrame. handleFrame
 * counts frames and, when streaming, publishes one rotated selfie. Errors go out as
 * ScannerEvent.Error on scannerEvents.
 */
package com.jallelor.sdk.state

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.core.exception.UnexpectedErrorException
import com.jallelor.sdk.core.normalise
import com.jallelor.sdk.crypto.BitmapRotator
import com.jallelor.sdk.crypto.simpleNameOf
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.contract.FaceDetector2
import com.jallelor.sdk.streaming.FaceEvent
import com.jallelor.sdk.contract.FrameAnalyzer
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.capture.CameraFrame
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.holder.StateHolder
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

abstract class FaceScanner(
    private val context: Context,
    internal val cameraInfo: CameraInfo,
    private val claimResponse: ClaimResponse,
    private val faceDetector: FaceDetector2,
    private val displayOrientation: StateFlow<Orientation?>,
    private val scannerEvents: MutableSharedFlow<ScannerEvent?>,
    internal val streamerActions: MutableSharedFlow<FaceEvent?>,
    private val faceFeatureFlow: MutableSharedFlow<FaceFeature?>,
    private val selfieBitmap: MutableStateFlow<Bitmap?>,
    defaultDispatcher: CoroutineDispatcher
) : FrameAnalyzer, BaseCoroutineScope(defaultDispatcher) {

    /**
     * Stays null until the first non-null display orientation has been combined with the sensor
     * orientation; while it is null, frames are ignored.
     */
    internal var orientation: Orientation? = null

    /**
     * Counts handleFrame calls and is never reset here, so the selfie fires only on the call where
     * the count equals frameChangesCount exactly, such as the 30th call for 30.
     */
    private var frameCount = 0
    private var lastFeature: FaceFeature? = null

    protected val stateHolder = StateHolder()

    init {
        // Applied only when the claim response has an omega value, which is widened to Double.
        claimResponse.omega?.let { faceDetector.setOmega(it.toDouble()) }

        // Keep up to date and derive third quantity from display rotation and sensor orientation.
        launch {
            displayOrientation
                .filterNotNull()
                .collect(OrientationCollector(this@FaceScanner))
        }
    }

    override fun handleCoroutineException(coroutineContext: CoroutineContext, throwable: Throwable) {
        // tryEmit is used because this handler cannot suspend; whether the error event is
        // delivered depends on the flow's buffer.
        scannerEvents.tryEmit(ScannerEvent.Error(UnexpectedErrorException(this.context, throwable)))
        super.handleCoroutineException(coroutineContext, throwable)
    }

    protected suspend fun detectFace(event: CameraFrame) {
        val orientation = this.orientation ?: return
        // A null rotation result becomes an error event, and the frame is not analysed further.
        val rotatedBitmap = BitmapRotator.rotate(event.frameOr(frameScale()), orientation)
            ?: return emitError(UnexpectedErrorException(context, "Bitmap can not be null"))
        val faceFeature = faceDetector.detectFace(rotatedBitmap)
        // The box is expressed relative to the full rotated bitmap; it is set to null when no face
        // is found.
        event.faceRect = faceFeature?.let { normalise(it.bounds, Rect(0, 0, rotatedBitmap.width, rotatedBitmap.height)) }

        // Publishing runs in its own coroutine, so slow collectors of faceFeatureFlow do not hold
        // up analyzeFrame.
        launch {
            when {
                faceFeature == null && lastFeature != null -> this.simpleNameOf()
                faceFeature != null -> {
                    this.simpleNameOf()
                    "Found: $faceFeature"
                }
            }
            // Recorded before emitting, so the next frame compares against this result.
            lastFeature = faceFeature
            faceFeatureFlow.emit(faceFeature)
        }

        // Only JalleLorException is turned into an error event here; other exceptions reach the
        // scope's handler.
        try {
            analyzeFrame(event, rotatedBitmap, faceFeature)
        } catch (e: JalleLorException) {
            e.printStackTrace()
            emitError(e)
        }
    }

    // Publishes the selfie bitmap once the given frame count is reached while streaming
    protected suspend fun handleFrame(event: CameraFrame, frameChangesCount: Int) {
        frameCount = frameCount + 1
        // Both conditions must hold; when not streaming, the count still rises but nothing is
        // published.
        if (frameCount == frameChangesCount && claimResponse.isStreaming) {
            launch {
                // Orientation is read when the coroutine runs; if it is null by then, no selfie is
                // emitted.
                orientation?.let {
                    val frame = BitmapRotator.rotate(event.frame(1), it)
                    selfieBitmap.emit(frame)
                }
            }
        }
    }

    protected suspend fun emitError(error: JalleLorException) {
        scannerEvents.emit(ScannerEvent.Error(error))
    }

    /**
     * Subclasses receive the rotated bitmap and the detection result, which may be null.
     */
    abstract suspend fun analyzeFrame(event: CameraFrame, scaledFrame: Bitmap, feature: FaceFeature?)
}
