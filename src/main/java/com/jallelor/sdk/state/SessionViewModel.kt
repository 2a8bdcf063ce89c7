/*
 * Bundles the flows of one capture session behind SessionContract without adding logic. Camera,
 * renderer, orientation, lighting, quality, face-detection and result streams all come in through
 * the constructor. Members typed as Mutable flows can be written through the contract, while
 * StateFlow and SharedFlow members are only read. StateFlow members always hold a current value;
 * SharedFlow members carry events.
 */
package com.jallelor.sdk.state

import android.graphics.SurfaceTexture
import android.util.Size
import com.jallelor.sdk.Options
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.claim.ClaimResponse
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
import com.jallelor.sdk.view.SessionContract
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The constructor stores references to the given flows without copying them, so values emitted
 * here reach collectors held by whoever built the instance. progressFlow is the only flow created
 * inside the class. Its replay of 0 means a collector that subscribes late does not receive a
 * percentage emitted before it subscribed.
 */
class SessionViewModel(
    override val sessionOptionsUI: Options.UI,
    override val rendererTexture: MutableSharedFlow<SurfaceTexture?>,
    override val cameraInfo: StateFlow<CameraInfo?>,
    override val cameraPreviewSize: StateFlow<Size?>,
    override val rendererHeight: MutableSharedFlow<Int?>,
    override val claimResponse: StateFlow<ClaimResponse?>,
    override val displayOrientation: MutableStateFlow<Orientation?>,
    override val relativeOrientation: MutableStateFlow<Orientation?>,
    override val rendererFPS: MutableStateFlow<SampleStats>,
    override val rendererDisplay: MutableStateFlow<Size?>,
    override val cropRectLA: SharedFlow<FaceDetectionState?>,
    override val gpaViewState: StateFlow<QualityState?>,
    override val laViewState: StateFlow<LightingState?>,
    override val gpaViewEvents: MutableSharedFlow<OverlayEvent?>,
    override val gpaViewActions: SharedFlow<CaptureEvent?>,
    override val gpaViewFlashWithColor: SharedFlow<ProgressEvent?>,
    override val laViewActions: SharedFlow<HintEvent?>,
    override val laProcessProgress: SharedFlow<FaceState?>,
    override val viewActions: SharedFlow<ResultEvent?>,
    override val viewEvents: MutableSharedFlow<ErrorMessageEvent?>,
    override val debugReport: StateFlow<String?>
) : SessionContract {
    // Keeps only the latest percentage, so ProgressEmitter's tryEmit never fails.
    override val progressFlow = MutableSharedFlow<Int>(0, 1, BufferOverflow.DROP_OLDEST)
}
