/*
 * The flows shared by the capture screen and the session. Flows typed Mutable can be written
 * through this interface: the renderer's texture, height, display size and FPS, the two
 * orientations, and gpaViewEvents and viewEvents. The rest are exposed read-only, such as camera
 * info and preview size, the claim response, the view states, the actions and the debug report.
 * Most carry nullable values.
 */
package com.jallelor.sdk.view

import android.graphics.SurfaceTexture
import android.util.Size
import com.jallelor.sdk.Options
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.contract.SessionCallback
import com.jallelor.sdk.crypto.SampleStats
import com.jallelor.sdk.events.CaptureEvent
import com.jallelor.sdk.events.ErrorMessageEvent
import com.jallelor.sdk.events.FaceDetectionState
import com.jallelor.sdk.events.FaceState
import com.jallelor.sdk.events.HintEvent
import com.jallelor.sdk.events.LightingState
import com.jallelor.sdk.events.OverlayEvent
import com.jallelor.sdk.events.ProgressEvent
import com.jallelor.sdk.events.QualityState
import com.jallelor.sdk.events.ResultEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * What the capture screen reads from and writes to the session: la* flows are the LIVENESS
 * capture's, gpa* flows the GENUINE_PRESENCE_ASSURANCE capture's.
 */
interface SessionContract : SessionCallback {
    val sessionOptionsUI: Options.UI
    val rendererTexture: MutableSharedFlow<SurfaceTexture?>
    val cameraInfo: StateFlow<CameraInfo?>
    val cameraPreviewSize: StateFlow<Size?>
    val rendererHeight: MutableSharedFlow<Int?>
    val claimResponse: StateFlow<ClaimResponse?>
    val displayOrientation: MutableStateFlow<Orientation?>
    val relativeOrientation: MutableStateFlow<Orientation?>
    /**
     * Unlike its neighbours, not nullable: it always holds a SampleStats.
     */
    val rendererFPS: MutableStateFlow<SampleStats>
    val rendererDisplay: MutableStateFlow<Size?>
    val cropRectLA: SharedFlow<FaceDetectionState?>
    val gpaViewState: StateFlow<QualityState?>
    val laViewState: StateFlow<LightingState?>
    /**
     * StatusSession collects this flow for screen events and answers on gpaViewActions, which is
     * read-only here.
     */
    val gpaViewEvents: MutableSharedFlow<OverlayEvent?>
    val gpaViewActions: SharedFlow<CaptureEvent?>
    /**
     * StatusSession treats every emission as a flash step, marking the next camera frame as a face
     * frame.
     */
    val gpaViewFlashWithColor: SharedFlow<ProgressEvent?>
    val laViewActions: SharedFlow<HintEvent?>
    val laProcessProgress: SharedFlow<FaceState?>
    val viewActions: SharedFlow<ResultEvent?>
    val viewEvents: MutableSharedFlow<ErrorMessageEvent?>
    val debugReport: StateFlow<String?>
}
