/*
 * Gives a session's parts one shared set of flows. MutableStateFlows hold the latest value of a
 * setting or measure, such as the state, the claim response, the camera and encoder setup, timing
 * statistics and progress. MutableSharedFlows carry one-off events, and most of them are nullable.
 * Every flow is mutable, so any holder can both emit and collect, and producers and consumers meet
 * only through these properties. clearFlows sets three of the flows back to null.
 */
package com.jallelor.sdk.contract

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.util.Size
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.CameraConfig
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.codec.EncoderInfo
import com.jallelor.sdk.crypto.SampleStats
import com.jallelor.sdk.events.CameraEvent
import com.jallelor.sdk.events.CaptureEvent
import com.jallelor.sdk.events.EncodedFrame
import com.jallelor.sdk.events.EncoderAction
import com.jallelor.sdk.events.EncoderEvent
import com.jallelor.sdk.events.ErrorMessageEvent
import com.jallelor.sdk.events.FaceDetectionState
import com.jallelor.sdk.events.FaceState
import com.jallelor.sdk.events.HintEvent
import com.jallelor.sdk.events.LightingEvent
import com.jallelor.sdk.events.LightingState
import com.jallelor.sdk.events.OverlayEvent
import com.jallelor.sdk.events.ProgressEvent
import com.jallelor.sdk.events.QualityEvent
import com.jallelor.sdk.events.QualityState
import com.jallelor.sdk.events.ResultEvent
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.capture.CameraFrame
import com.jallelor.sdk.streaming.FaceEvent
import com.jallelor.sdk.streaming.FrameEvent
import com.jallelor.sdk.state.SensorEvent
import com.jallelor.sdk.state.SensorTypes
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Every state and event flow of one session; [com.jallelor.sdk.state.SessionFlows] holds them.
 */
interface FlowProvider {
    /**
     * A MutableStateFlow always holds a value and drops an emission that equals its current one,
     * so repeating the same state does not reach collectors again.
     */
    val currentState: MutableStateFlow<JalleLorState>
    val claimResponse: MutableStateFlow<ClaimResponse?>
    /**
     * One of the three flows that clearFlows sets back to null.
     */
    val cameraInfo: MutableStateFlow<CameraInfo?>
    val previewSize: MutableStateFlow<Size?>
    val frameCounter: MutableStateFlow<Int?>
    val encoderInfo: MutableStateFlow<EncoderInfo?>
    val hintText: MutableStateFlow<String?>
    /**
     * The SampleStats flows are not nullable, so readers of camera, renderer, encoder and face
     * detector timing always find a value.
     */
    val cameraFPS: MutableStateFlow<SampleStats>
    val cameraConfig: MutableStateFlow<CameraConfig?>
    val orientation: MutableStateFlow<Orientation?>
    val relativeOrientation: MutableStateFlow<Orientation?>
    val qualityState: MutableStateFlow<QualityState?>
    val lightingState: MutableStateFlow<LightingState?>
    val rendererFPS: MutableStateFlow<SampleStats>
    val rendererDisplay: MutableStateFlow<Size?>
    val faceDetectionState: MutableStateFlow<FaceDetectionState?>
    val encoderType: MutableStateFlow<String?>
    val encoderAverageTime: MutableStateFlow<SampleStats>
    val faceDetectorFPS: MutableStateFlow<SampleStats>
    val previewBitmap: MutableStateFlow<Bitmap?>
    val progressPercent: MutableStateFlow<Int?>
    /**
     * Not nullable, unlike hintText, so there is always some message text.
     */
    val messageText: MutableStateFlow<String>
    val sensorsSamplingPeriodUs: MutableStateFlow<Long>
    val sensorTypes: MutableStateFlow<SensorTypes>
    /**
     * A MutableSharedFlow keeps no current value unless it was built with replay, so a collector
     * that starts late misses earlier events; the replay and buffering are set where the flows are
     * created. clearFlows also emits null here.
     */
    val textureEvents: MutableSharedFlow<SurfaceTexture?>
    val textEvents: MutableSharedFlow<String?>
    /**
     * clearFlows emits null here as well, so collectors must treat null as a reset rather than as
     * a detected feature.
     */
    val faceFeatureEvents: MutableSharedFlow<FaceFeature?>
    val sensorEvents: MutableSharedFlow<SensorEvent?>
    /**
     * encoderActions and encoderEvents are the only shared flows here that cannot carry null.
     */
    val encoderActions: MutableSharedFlow<EncoderAction>
    val encoderEvents: MutableSharedFlow<EncoderEvent>
    val encoderFrames: MutableSharedFlow<EncodedFrame?>
    val faceEvents: MutableSharedFlow<FaceEvent?>
    val frameEvents: MutableSharedFlow<FrameEvent?>
    val lightingEvents: MutableSharedFlow<LightingEvent?>
    val cameraEvents: MutableSharedFlow<CameraEvent?>
    val cameraFrames: MutableSharedFlow<CameraFrame?>
    val qualityEvents: MutableSharedFlow<QualityEvent?>
    val scannerEvents: MutableSharedFlow<ScannerEvent?>
    val overlayEvents: MutableSharedFlow<OverlayEvent?>
    val captureEvents: MutableSharedFlow<CaptureEvent?>
    val progressEvents: MutableSharedFlow<ProgressEvent?>
    val hintEvents: MutableSharedFlow<HintEvent?>
    val processProgress: MutableSharedFlow<FaceState?>
    val resultEvents: MutableSharedFlow<ResultEvent?>
    val errorMessageEvents: MutableSharedFlow<ErrorMessageEvent?>

    /** Pushes null into the texture, face feature and camera info flows. */
    fun clearFlows()
}
