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
    val currentState: MutableStateFlow<JalleLorState>
    val faceStatus: MutableStateFlow<ClaimResponse?>
    val errorState: MutableStateFlow<CameraInfo?>
    val previewSize: MutableStateFlow<Size?>
    val frameCounter: MutableStateFlow<Int?>
    val sessionState: MutableStateFlow<EncoderInfo?>
    val hintText: MutableStateFlow<String?>
    val overlayRect: MutableStateFlow<SampleStats>
    val cameraConfig: MutableStateFlow<CameraConfig?>
    val orientation: MutableStateFlow<Orientation?>
    val deviceOrientation: MutableStateFlow<Orientation?>
    val qualityState: MutableStateFlow<QualityState?>
    val lightingState: MutableStateFlow<LightingState?>
    val guideRect: MutableStateFlow<SampleStats>
    val analysisSize: MutableStateFlow<Size?>
    val faceDetectionState: MutableStateFlow<FaceDetectionState?>
    val instructionText: MutableStateFlow<String?>
    val faceRegion: MutableStateFlow<SampleStats>
    val landmarkRegion: MutableStateFlow<SampleStats>
    val previewBitmap: MutableStateFlow<Bitmap?>
    val progressPercent: MutableStateFlow<Int?>
    val messageText: MutableStateFlow<String>
    val timeoutMillis: MutableStateFlow<Long>
    val livenessState: MutableStateFlow<SensorTypes>
    val textureEvents: MutableSharedFlow<SurfaceTexture?>
    val textEvents: MutableSharedFlow<String?>
    val faceFeatureEvents: MutableSharedFlow<FaceFeature?>
    val sessionEvents: MutableSharedFlow<SensorEvent?>
    val stateEvents: MutableSharedFlow<EncoderAction>
    val analysisEvents: MutableSharedFlow<EncoderEvent>
    val errorEvents: MutableSharedFlow<EncodedFrame?>
    val faceEvents: MutableSharedFlow<FaceEvent?>
    val frameEvents: MutableSharedFlow<FrameEvent?>
    val lightingEvents: MutableSharedFlow<LightingEvent?>
    val orientationEvents: MutableSharedFlow<CameraEvent?>
    val cameraEvents: MutableSharedFlow<CameraFrame?>
    val qualityEvents: MutableSharedFlow<QualityEvent?>
    val sessionStateEvents: MutableSharedFlow<ScannerEvent?>
    val overlayEvents: MutableSharedFlow<OverlayEvent?>
    val captureEvents: MutableSharedFlow<CaptureEvent?>
    val progressEvents: MutableSharedFlow<ProgressEvent?>
    val hintEvents: MutableSharedFlow<HintEvent?>
    val timeoutEvents: MutableSharedFlow<FaceState?>
    val resultEvents: MutableSharedFlow<ResultEvent?>
    val errorMessageEvents: MutableSharedFlow<ErrorMessageEvent?>

    /** Pushes null into the texture, face feature and camera info flows. */
    fun clearFlows()
}
