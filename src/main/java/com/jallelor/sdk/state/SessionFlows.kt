/*
 * Holds the reactive state of one session: state flows keep the latest value of each piece of
 * session data, and shared flows carry passing events from producers to collectors. Every flow
 * except currentState is created here with a null, empty or default start value. Each shared flow
 * uses DROP_OLDEST with a small buffer, so tryEmit never suspends; a full buffer discards its
 * oldest pending item. clearFlows resets only three of the flows and leaves the rest as they are.
 */
package com.jallelor.sdk.state

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.util.Size
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.cameray.CameraConfig
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.codec.EncoderInfo
import com.jallelor.sdk.crypto.SampleStats
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.events.CameraEvent
import com.jallelor.sdk.events.CaptureEvent
import com.jallelor.sdk.events.EncodedFrame
import com.jallelor.sdk.events.EncoderAction
import com.jallelor.sdk.events.EncoderEvent
import com.jallelor.sdk.events.ErrorMessageEvent
import com.jallelor.sdk.events.FaceDetectionState
import com.jallelor.sdk.events.FaceState
import com.jallelor.sdk.contract.FlowProvider
import com.jallelor.sdk.streaming.FrameEvent
import com.jallelor.sdk.events.HintEvent
import com.jallelor.sdk.events.LightingEvent
import com.jallelor.sdk.events.LightingState
import com.jallelor.sdk.events.OverlayEvent
import com.jallelor.sdk.events.ProgressEvent
import com.jallelor.sdk.events.QualityEvent
import com.jallelor.sdk.events.QualityState
import com.jallelor.sdk.events.ResultEvent
import com.jallelor.sdk.events.ScannerEvent
import kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * currentState is the only flow supplied by the caller, so its starting value and any other
 * holders of it are decided outside this class.
 */
class SessionFlows(
    override val currentState: MutableStateFlow<JalleLorState>,
) : FlowProvider {
    override val claimResponse = MutableStateFlow<ClaimResponse?>(null)
    override val cameraInfo = MutableStateFlow<CameraInfo?>(null)
    override val previewSize = MutableStateFlow<Size?>(null)
    override val frameCounter = MutableStateFlow<Int?>(null)
    override val encoderInfo = MutableStateFlow<EncoderInfo?>(null)
    override val hintText = MutableStateFlow<String?>(null)
    /**
     * cameraFPS, rendererFPS, encoderAverageTime and faceDetectorFPS all start from the same
     * SampleStats value, so readers get a non-null value before the first measurement arrives.
     */
    override val cameraFPS = MutableStateFlow(SampleStats(20.0, 20.0, 20.0, 0))
    override val cameraConfig = MutableStateFlow<CameraConfig?>(null)
    override val orientation = MutableStateFlow<Orientation?>(null)
    override val relativeOrientation = MutableStateFlow<Orientation?>(null)
    override val qualityState = MutableStateFlow<QualityState?>(null)
    override val lightingState = MutableStateFlow<LightingState?>(null)
    override val rendererFPS = MutableStateFlow(SampleStats(20.0, 20.0, 20.0, 0))
    override val rendererDisplay = MutableStateFlow<Size?>(null)
    override val faceDetectionState = MutableStateFlow<FaceDetectionState?>(null)
    override val encoderType = MutableStateFlow<String?>(null)
    override val encoderAverageTime = MutableStateFlow(SampleStats(20.0, 20.0, 20.0, 0))
    override val faceDetectorFPS = MutableStateFlow(SampleStats(20.0, 20.0, 20.0, 0))
    override val previewBitmap = MutableStateFlow<Bitmap?>(null)
    override val progressPercent = MutableStateFlow<Int?>(null)
    override val messageText = MutableStateFlow("")
    /**
     * Starts at 10,000 µs, so a reader that runs before any update still samples the sensors
     * every 10 ms.
     */
    override val sensorsSamplingPeriodUs = MutableStateFlow<Long>(10_000)
    /**
     * Starts as an empty set, so a reader that runs before any update sees no sensor types rather
     * than null.
     */
    override val sensorTypes = MutableStateFlow(SensorTypes(emptySet()))
    /**
     * Replay 0 with one extra slot means a slow collector keeps only the newest pending value, and
     * an emission made while nobody is collecting reaches no one.
     */
    override val textureEvents = MutableSharedFlow<SurfaceTexture?>(0, 1, DROP_OLDEST)
    override val textEvents = MutableSharedFlow<String?>(0, 1, DROP_OLDEST)
    override val faceFeatureEvents = MutableSharedFlow<FaceFeature?>(0, 1, DROP_OLDEST)
    /**
     * Ten slots let a burst of sensor readings queue for a slow collector; the eleventh unread
     * event drops the oldest.
     */
    override val sensorEvents = MutableSharedFlow<SensorEvent?>(0, 10, DROP_OLDEST)
    /**
     * The 36-slot buffers here and on encoderFrames and faceEvents absorb longer bursts before
     * dropping the oldest item.
     */
    override val encoderActions = MutableSharedFlow<EncoderAction>(0, 36, DROP_OLDEST)
    override val encoderEvents = MutableSharedFlow<EncoderEvent>(0, 3, DROP_OLDEST)
    override val encoderFrames = MutableSharedFlow<EncodedFrame?>(0, 36, DROP_OLDEST)
    override val faceEvents = MutableSharedFlow<com.jallelor.sdk.streaming.FaceEvent?>(0, 36, DROP_OLDEST)
    override val frameEvents = MutableSharedFlow<FrameEvent?>(0, 3, DROP_OLDEST)
    override val lightingEvents = MutableSharedFlow<LightingEvent?>(0, 3, DROP_OLDEST)
    override val cameraEvents = MutableSharedFlow<CameraEvent?>(0, 3, DROP_OLDEST)
    override val cameraFrames = MutableSharedFlow<com.jallelor.sdk.capture.CameraFrame?>(0, 3, DROP_OLDEST)
    override val qualityEvents = MutableSharedFlow<QualityEvent?>(0, 3, DROP_OLDEST)
    override val scannerEvents = MutableSharedFlow<ScannerEvent?>(0, 3, DROP_OLDEST)
    override val overlayEvents = MutableSharedFlow<OverlayEvent?>(0, 3, DROP_OLDEST)
    override val captureEvents = MutableSharedFlow<CaptureEvent?>(0, 3, DROP_OLDEST)
    override val progressEvents = MutableSharedFlow<ProgressEvent?>(0, 10, DROP_OLDEST)
    override val hintEvents = MutableSharedFlow<HintEvent?>(0, 3, DROP_OLDEST)
    override val processProgress = MutableSharedFlow<FaceState?>(0, 3, DROP_OLDEST)
    /**
     * This is the only shared flow with replay: a collector that subscribes late still receives
     * the last three results. The total buffer is 6, which is 3 replay plus 3 extra.
     */
    override val resultEvents = MutableSharedFlow<ResultEvent?>(3, 3, DROP_OLDEST)
    override val errorMessageEvents = MutableSharedFlow<ErrorMessageEvent?>(0, 3, DROP_OLDEST)

    // Pushes null into the texture, face feature and camera info flows.
    override fun clearFlows() {
        // With replay 0, these nulls reach only the collectors that are active now, while the null
        // written to cameraInfo stays visible to any later reader.
        textureEvents.tryEmit(null)
        faceFeatureEvents.tryEmit(null)
        cameraInfo.value = null
    }
}
