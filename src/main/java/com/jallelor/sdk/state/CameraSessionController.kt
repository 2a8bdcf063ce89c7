/*
 * Connects a camera delegate to the SDK's flows. It builds a DefaultCameraDelegate once both the
 * camera config and the claim response are non-null, and it feeds quality events into that
 * delegate. The delegate's callbacks and any coroutine failures are published back as lighting
 * events. CaptureController calls go to the current delegate and return null until one exists,
 * while the light level comes from a monitor that is started at construction.
 */
package com.jallelor.sdk.state

import android.content.Context
import android.graphics.Bitmap
import com.jallelor.sdk.callbacks.RefreshCallback
import com.jallelor.sdk.cameray.CameraConfig
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.contract.CaptureController
import com.jallelor.sdk.events.LightingEvent
import com.jallelor.sdk.events.QualityEvent
import com.jallelor.sdk.device.DeviceProfile
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.frame.FrameResult
import com.jallelor.sdk.processing.CameraDelegate
import com.jallelor.sdk.processing.DefaultCameraDelegate
import com.jallelor.sdk.processing.FrameProcessingException
import com.jallelor.sdk.sensor.LightLevelMonitor
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

internal class CameraSessionController(
    private val context: Context,
    private val claimResponse: StateFlow<ClaimResponse?>,
    private val cameraActions: MutableSharedFlow<LightingEvent?>,
    private val cameraSDK: StateFlow<CameraConfig?>,
    private val lightingActions: SharedFlow<QualityEvent?>,
    private val deviceProfile: DeviceProfile,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : BaseCoroutineScope(defaultDispatcher), CaptureController {

    /**
     * Stays null until both inputs have arrived and is replaced on every rebuild, so each
     * forwarding method uses whichever delegate was assigned last.
     */
    private var delegate: CameraDelegate? = null
    private val contextHelper = LightLevelMonitor(context)

    /**
     * Reads the flows' current values instead of the combined emission, and keeps the previous
     * delegate if either value is null at that moment.
     */
    private fun createDelegate() {
        val cameraConfig = cameraSDK.value
        val response = claimResponse.value
        if (cameraConfig != null && response != null)
            delegate = DefaultCameraDelegate(
                context,
                cameraConfig,
                response.sessionConfig,
                listener,
                RefreshCallback(deviceProfile)
            )
    }

    /**
     * Declared before the init block so that it is already set when the launched collector calls
     * createDelegate, because property initializers and init blocks run in source order.
     */
    private val listener = object : CameraDelegate.Listener {
        override fun onNewAction() {
            // Emitting inside launch lets the delegate's callback return at once even if emit
            // suspends.
            launch { cameraActions.emit(LightingEvent.Configure(deviceProfile)) }
        }

        override fun onBooleanAction(value: Boolean) {
            launch { cameraActions.emit(if (value) LightingEvent.Resume else LightingEvent.Pause) }
        }

    }

    init {
        // Rebuild the delegate whenever both the camera SDK and the claim response are available
        launch {
            // The lambda discards both values and only signals that one side changed after both
            // have emitted. For example, a new claim response with an unchanged config still
            // triggers a full rebuild.
            cameraSDK.filterNotNull().combine(claimResponse.filterNotNull()) { _, _ -> }
                .collect {
                    createDelegate()
                }
        }
        launch {
            // Events that arrive before any delegate exists hit the null-safe calls and are
            // dropped, not queued.
            lightingActions.filterNotNull().collect {
                when (it) {
                    is QualityEvent.Exif -> delegate?.updateLighting(it.value)
                    is QualityEvent.FocalLength -> delegate?.updatePosition(it.value)
                    is QualityEvent.Flag -> delegate?.updateQuality(it.value)
                }
            }
        }
        contextHelper.start()
    }

    override fun handleCoroutineException(coroutineContext: CoroutineContext, throwable: Throwable) {
        // Report the failure to camera action observers before the default handling
        cameraActions.tryEmit(LightingEvent.Failure(throwable))
        super.handleCoroutineException(coroutineContext, throwable)
    }

    override fun getLightLevel(): Float = contextHelper.lightLevel()
    /**
     * This method stops only the light monitor. It does not touch the delegate or the collectors
     * launched in init.
     */
    override fun doStop() = contextHelper.stop()

    override fun getBitmap(): Bitmap? = delegate?.getBitmap()

    @Throws(FrameProcessingException::class)
    override fun processFrame(bitmap: Bitmap, feature: FaceFeature?): FrameResult? {
        // Returns null instead of throwing when no delegate has been built yet, so
        // FrameProcessingException can only come from the delegate itself.
        return delegate?.processFrame(bitmap, feature)
    }

    override fun getStatus(): String? = delegate?.getStatus()
    override fun getQuality(): Double? = delegate?.getQuality()
}
