/*
 * Builds a camera provider from the capture options and device profile, publishes its config and
 * info, then feeds it the renderer's textures and incoming lighting actions through two
 * collectors. Camera callbacks are relayed into the shared flows: preview size, focal length,
 * flags and EXIF become state or quality updates, frames pass through an FPS meter, and errors
 * become camera events. Coroutine failures in this scope are reported as error events too.
 */
package com.jallelor.sdk.state

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.Size
import com.jallelor.sdk.Options
import com.jallelor.sdk.cameray.Camera
import com.jallelor.sdk.cameray.CameraConfig
import com.jallelor.sdk.cameray.CameraDevice
import com.jallelor.sdk.cameray.CameraProvider
import com.jallelor.sdk.capture.CameraFrame
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.capture.ExifData
import com.jallelor.sdk.core.exception.CameraException
import com.jallelor.sdk.crypto.SampleStats
import com.jallelor.sdk.crypto.simpleNameOf
import com.jallelor.sdk.device.DeviceProfile
import com.jallelor.sdk.display.isTablet
import com.jallelor.sdk.contract.CameraFeed
import com.jallelor.sdk.events.CameraEvent
import com.jallelor.sdk.events.LightingEvent
import com.jallelor.sdk.events.QualityEvent
import com.jallelor.sdk.logging.IPLog
import com.jallelor.sdk.metrics.FpsMeter
import com.jallelor.sdk.settings.CameraSettings
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Control the camera and gather its output.
 */
internal class CameraController(
    internal val context: Context,
    private val cameraInfo: MutableStateFlow<CameraInfo?>,
    private val cameraPreviewSize: MutableStateFlow<Size?>,
    private val cameraActions: SharedFlow<LightingEvent?>,
    internal val cameraEvents: MutableSharedFlow<CameraEvent?>,
    private val cameraFrames: MutableSharedFlow<CameraFrame?>,
    private val cameraFPS: MutableStateFlow<SampleStats>,
    private val cameraSDK: MutableStateFlow<CameraConfig?>,
    private val rendererTexture: SharedFlow<SurfaceTexture?>,
    private val lightingAction: MutableSharedFlow<QualityEvent?>,
    optionsCapture: Options.Capture,
    deviceProfile: DeviceProfile,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
): BaseCoroutineScope(defaultDispatcher), CameraFeed {

    ////////////////////////////////////////////////////

    private val fpsMeter = FpsMeter()
    /**
     * Holds the texture recorded by TextureCollector so releaseTexture can release it when the
     * camera closes; it is null when none is attached.
     */
    internal var cameraTexture: SurfaceTexture? = null

    /**
     * Each callback that emits launches its own coroutine so it returns without waiting on a
     * suspending emit. On the default dispatcher those coroutines can run in parallel, so events
     * from separate callbacks are not ordered.
     */
    private val cameraCallback = object: Camera.Listener {

        override fun onCameraOpened(info: CameraInfo, previewSize: Size) {
            launch {
                this.simpleNameOf()

                cameraPreviewSize.emit(previewSize)
                lightingAction.emit(
                    QualityEvent.FocalLength(info.focalLength.toFloat())
                )
            }
        }

        override fun onError(exception: Exception) {
            launch {
                cameraEvents.emit(
                    CameraEvent.Error(CameraException(context, exception))
                )
            }
        }

        override fun onWarning(warning: Camera.Warning, exception: Exception?) {
            IPLog.w(this.simpleNameOf(), warning.toString())
            exception?.printStackTrace()
        }

        override fun onFlagChanged(matchCamera: Boolean) {
            launch {
                lightingAction.emit(
                    QualityEvent.Flag(matchCamera)
                )
            }
        }

        override fun onExifData(newEXIFData: ExifData) {
            launch {
                lightingAction.emit(
                    QualityEvent.Exif(newEXIFData)
                )
            }
        }

        // A null frame publishes an error instead of a frame. A real frame is counted first, so
        // the FPS stats emitted include it before the frame itself goes out.
        override fun onFrame(frame: CameraFrame?) {
            launch {
                if (frame == null) {
                    cameraEvents.emit(
                        CameraEvent.Error(
                            CameraException(
                                context, "Frame not available, perhaps corrupt"
                            )
                        )
                    )
                } else {
                    fpsMeter.recordFrame()
                    fpsMeter.updateMetrics()
                    cameraFPS.emit(
                        fpsMeter.fpsMetricData
                    )
                    cameraFrames.emit(frame)
                }
            }
        }

        override fun onReset() {
            fpsMeter.reset()
        } //reset
    }

    ////////////////////////////////////////////////////

    internal val cameraProvider: Camera

    init {
        launch {
            rendererTexture
                .collect(TextureCollector(this, this@CameraController))
        }

        // A FRONT choice offers only the front device; any other choice offers EXTERNAL then BACK,
        // passed in that order as varargs.
        val cameraDevices = (optionsCapture.camera == Options.Camera.FRONT).let {
            if (it) arrayOf(CameraDevice.FRONT)
            else arrayOf(CameraDevice.EXTERNAL, CameraDevice.BACK)
        }

        cameraProvider = CameraProvider(
            deviceProfile,
            this.cameraCallback,
            CameraSettings(deviceProfile),
            *cameraDevices
        ).preferredCamera(context, context.isTablet())

        // Inside init there is no coroutine, so tryEmit is used; on a MutableStateFlow it always
        // succeeds and replaces the value.
        cameraSDK.tryEmit(cameraProvider.cameraConfig)
        cameraInfo.tryEmit(cameraProvider.cameraInfo)

        // cameras are configured... lets listen to actions
        launch {
            // ActionCollector reads cameraProvider, so this collection starts only after the
            // provider has been assigned above.
            cameraActions.filterNotNull().collect(ActionCollector(this@CameraController))
        }
    }

    /**
     * Texture release is passed to close as its lambda, so it happens as part of closing the
     * provider rather than immediately.
     */
    override fun doStop() {
        cameraProvider.close {
            releaseTexture()
        }
    }

    override fun handleCoroutineException(
        coroutineContext :CoroutineContext,
        throwable :Throwable
    ) {
        // This handler is not suspending, so tryEmit is used. If the event flow has no buffer
        // room, the error event is dropped, but the parent handler still runs.
        cameraEvents.tryEmit(
            CameraEvent.Error(
                CameraException(context, throwable)
            )
        )
        super.handleCoroutineException(coroutineContext, throwable)
    }

    /**
     * Clearing the field after release makes a repeated call do nothing. An exception from release
     * is swallowed and leaves the field set.
     */
    private fun releaseTexture() =
        try {
            cameraTexture?.release()
            cameraTexture = null
        } catch (ex:Exception) {
        }

    /**
     * Only attaches the texture to the provider; the caller records it in cameraTexture so doStop
     * can release it.
     */
    internal fun applyTexture(texture:SurfaceTexture) {
        cameraProvider.attachTexture(texture)
    }
}
