/*
 * Drives one capture screen. The constructor finds every view, and start wires the tap and ready
 * handlers and starts the preview renderer, which publishes its texture, size, orientation and
 * drawing rate to the view model. start also derives the camera-to-display orientation and
 * launches CollectStatesAction on the Default dispatcher. collectStates starts one collector per
 * session flow, each given this controller to update views. All work runs in scope, so stop ends
 * it by stopping the renderer and cancelling the scope.
 */
package com.jallelor.sdk.impl.ui

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.jallelor.sdk.R
import com.jallelor.sdk.crypto.OrientationMapper
import com.jallelor.sdk.crypto.setFullBrightness
import com.jallelor.sdk.events.OverlayEvent
import com.jallelor.sdk.feedback.Haptics
import com.jallelor.sdk.lighting.LightingResult
import com.jallelor.sdk.metrics.FpsMeter
import com.jallelor.sdk.view.SessionContract
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the capture screen of one activity: binds its views to the session's flows.
 */
class ScanController internal constructor(
    private val activity: Activity,
    internal val viewModel: SessionContract
) {
    /**
     * Held in state and cleared to null by resetState.
     */
    enum class State { LIVENESS_SCAN, LIVENESS_FINISH, LIVENESS_SUPPLEMENTARY_FRAME, GPA_SUPPLEMENTARY_FRAME }

    /** The views that the collectors bind by name. */
    class Binding(activity: Activity) {
        /**
         * requireViewById throws when the layout lacks the id, so a layout without these views
         * fails at construction.
         */
        val overlay: OverlayView = activity.requireViewById(R.id.jallelor_overlay)
    }

    /** Screen preferences: debug shows the status text. */
    class Preferences(context: Context) {
        /**
         * Read once, when the controller is built.
         */
        val debug = context.getSharedPreferences("jallelor", Context.MODE_PRIVATE).getBoolean("debug", false)
    }

    internal val binding = Binding(activity)
    internal val scanView: ScanView = activity.requireViewById(R.id.jallelor_scan_view)
    internal val configView: ConfigView = activity.requireViewById(R.id.jallelor_config_view)
    internal val preview: PreviewView = activity.requireViewById(R.id.jallelor_preview)
    internal val previewImage: ImageView = activity.requireViewById(R.id.jallelor_preview_image)
    internal val statusText: TextView = activity.requireViewById(R.id.jallelor_status_text)
    internal val window: Window get() = activity.window
    internal val vibrator = Haptics(activity)
    internal val preferences = Preferences(activity)
    /**
     * Combined with overlayVisibleFlow in collectStates, and set back to true by resetState.
     */
    internal val scanningFlow = MutableStateFlow(true)
    internal val overlayVisibleFlow = MutableStateFlow(false)
    var state: State? = null
        private set

    /**
     * With SupervisorJob, one failing child does not cancel its siblings. cancel() in stop ends
     * all of them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val renderer = PreviewRenderer(preview)
    private val rendererMeter = FpsMeter()
    private var countdown: Job? = null

    fun start() {
        scanView.onReady = ::onReady
        scanView.setOnClickListener {
            // Cancelling the countdown runs its finally, which hides the overlay, and skips the
            // countdown-complete step.
            countdown?.cancel()
            scope.launch { viewModel.gpaViewEvents.emit(OverlayEvent.TAP_TO_START) }
        }
        renderer.start({ texture, size ->
            scope.launch {
                // The size and orientation are set before the texture is emitted, so texture
                // collectors find both already in place.
                viewModel.rendererDisplay.value = size
                viewModel.displayOrientation.value = viewModel.sessionOptionsUI.orientation
                viewModel.rendererTexture.emit(texture)
            }
        }) {
            // The rate at which the preview is drawn, for the session's telemetry.
            rendererMeter.recordFrame()
            rendererMeter.updateMetrics()
            viewModel.rendererFPS.value = rendererMeter.fpsMetricData
        }
        // The camera's image turned to the screen: what the face analysis reads frames in.
        scope.launch {
            // Emits once both flows hold values, then on each change. For example, sensor 270 with
            // display 90 gives 360 % 360 = 0, the orientation whose angle is 0.
            viewModel.cameraInfo.filterNotNull().combine(viewModel.displayOrientation.filterNotNull()) { info, display ->
                OrientationMapper.map(info.sensorOrientation, display)
            }.collect { viewModel.relativeOrientation.value = it }
        }
        scope.launch(Dispatchers.Default, block = CollectStatesAction(this))
    }

    fun stop() {
        renderer.stop()
        scope.cancel()
    }

    /** Starts a collector for each flow the screen shows. */
    internal fun collectStates(scope: CoroutineScope) {
        scope.launch { viewModel.gpaViewFlashWithColor.filterNotNull().collect(ConfigCollector(this@ScanController)) }
        scope.launch { viewModel.laViewActions.filterNotNull().collect(HintEventCollector(scope, this@ScanController)) }
        // The custom equality keeps states it counts as equal from reaching the collector again.
        scope.launch { viewModel.gpaViewState.distinctUntilChanged(QualityStateEqualityFunction).collect(QualityStateCollector(scope, this@ScanController)) }
        scope.launch {
            // Emits only after the crop rect, the preview size and the orientation angle are all
            // non-null.
            combine(
                viewModel.cropRectLA.filterNotNull(),
                viewModel.cameraPreviewSize.filterNotNull(),
                viewModel.relativeOrientation.filterNotNull().map { it.angleDegrees },
                CombineFrameInfoCoroutine()::createTriple
            ).collect(FrameInfoCollector(this@ScanController))
        }
        scope.launch { viewModel.laProcessProgress.filterNotNull().collect(FaceStateCollector(this@ScanController)) }
        scope.launch { viewModel.gpaViewActions.filterNotNull().collect(OverlayStateCollector(scope, this@ScanController)) }
        scope.launch { viewModel.debugReport.filterNotNull().collect(PreferenceTextCollector(this@ScanController)) }
        scope.launch { viewModel.cameraPreviewSize.filterNotNull().collect(PreviewSizeCollector(scope, this@ScanController)) }
        scope.launch { viewModel.laViewState.distinctUntilChanged(LightingStateEqualityFunction).collect(LightingStateCollector(scope, this@ScanController)) }
        scope.launch { viewModel.viewActions.filterNotNull().collect(StateUpdateCollector(this@ScanController)) }
        scope.launch { viewModel.progressFlow.collect { withContext(Dispatchers.Main) { scanView.showScanProgress(it) } } }
        // Scanning stopped while the overlay is hidden: the screen starts over.
        scope.launch { TrueFilterFlow(scanningFlow.combine(overlayVisibleFlow, AndNotFunction())).collect(TriggerCollector(this@ScanController)) }
    }

    internal fun setState(state: State) {
        this.state = state
    }

    internal fun onHintSuccess() {
        scanView.setInnerBlurProgress(0f)
    }

    internal fun showHint() {
        binding.overlay.visibility = View.VISIBLE
    }

    internal fun onCaptureFinished() {
        // Ends the full brightness used during capture.
        window.setFullBrightness(false)
        scanView.showProgress(1f, 0, activity.getColor(R.color.jallelor_flash_white))
    }

    /** The GENUINE_PRESENCE_ASSURANCE status of the latest frame. */
    internal fun applyFrame(text: String) {
        statusText.text = text
    }

    internal fun handleLighting(result: LightingResult) {
        with(binding.overlay) {
            visibility = View.VISIBLE
            showText(activity.getString(result.message))
            refresh()
        }
    }

    internal fun resetState() {
        state = null
        scanView.reset()
        binding.overlay.visibility = View.GONE
        // Setting scanning to true re-arms the scanning-stopped trigger in collectStates.
        scope.launch { scanningFlow.emit(true) }
    }

    /** The screen is ready: the overlay counts down the seconds, and the user may tap to skip them. */
    internal fun onReady() {
        // READY is emitted first. Then 3, 2 and 1 show for a second each, so the countdown lasts 3
        // s. finally hides the overlay even when a tap cancels the countdown.
        countdown = scope.launch {
            viewModel.gpaViewEvents.emit(OverlayEvent.READY)
            try {
                for (second in COUNTDOWN_SECONDS downTo 1) {
                    with(binding.overlay) {
                        visibility = View.VISIBLE
                        showText("$second")
                        refresh()
                    }
                    delay(1_000)
                }
            } finally {
                binding.overlay.visibility = View.GONE
            }
            // Reached only when the loop ran to the end; cancellation ends the coroutine at delay
            // before this point.
            EmitCountdownCompleteCoroutine(this@ScanController)(this)
        }
    }

    private companion object {
        const val COUNTDOWN_SECONDS = 3
    }
}
