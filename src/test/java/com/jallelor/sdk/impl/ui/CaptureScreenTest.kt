package com.jallelor.sdk.impl.ui

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.Options
import com.jallelor.sdk.R
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.CameraDevice
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.events.CaptureEvent
import com.jallelor.sdk.events.LightingState
import com.jallelor.sdk.events.OverlayEvent
import com.jallelor.sdk.session.SessionManager
import com.jallelor.sdk.state.SessionFlows
import com.jallelor.sdk.state.SessionViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    private val flows = SessionFlows(MutableStateFlow(JalleLorState.Connecting))

    /** The view model as SessionComponent builds it. */
    private val viewModel = SessionViewModel(
        Options.UI(), flows.textureEvents, flows.errorState, flows.previewSize, flows.progressPercent,
        flows.faceStatus, flows.orientation, flows.deviceOrientation, flows.guideRect, flows.analysisSize,
        flows.faceDetectionState, flows.qualityState, flows.lightingState, flows.overlayEvents, flows.captureEvents,
        flows.progressEvents, flows.hintEvents, flows.timeoutEvents, flows.resultEvents, flows.errorMessageEvents, flows.messageText
    )

    /** Runs the main looper until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun screenFollowsTheCaptureAndBackCloses() {
        SessionManager.sessionCallback = viewModel
        // The developer's debug switch shows the status text.
        context.getSharedPreferences("jallelor", Context.MODE_PRIVATE).edit().putBoolean("debug", true).commit()
        val activity = Robolectric.buildActivity(FullPortraitActivity::class.java).setup().get()
        val overlay = activity.requireViewById<OverlayView>(R.id.jallelor_overlay)
        // The renderer's texture and size reach the camera side, and the face analysis gets its orientation.
        waitFor { flows.analysisSize.value != null }
        assertEquals(Orientation.PORTRAIT, flows.orientation.value)
        flows.errorState.value = CameraInfo(2.5f, 0, CameraDevice.FRONT)
        waitFor { flows.deviceOrientation.value == Orientation.PORTRAIT }
        // LIVENESS hints come from what was detected.
        flows.lightingState.value = LightingState.TOO_FAR
        waitFor { overlay.text == activity.getString(R.string.jallelor_hint_too_far) }
        assertEquals(View.VISIBLE, overlay.visibility)
        flows.messageText.value = "skin detector"
        waitFor { activity.requireViewById<TextView>(R.id.jallelor_status_text).text.toString() == "skin detector" }
        // GENUINE_PRESENCE_ASSURANCE: once ready the screen asks for the countdown.
        val overlayEvents = CopyOnWriteArrayList<OverlayEvent?>()
        Thread { runBlocking { flows.overlayEvents.collect { overlayEvents.add(it) } } }.apply { isDaemon = true }.start()
        waitFor { flows.overlayEvents.subscriptionCount.value > 0 && flows.captureEvents.subscriptionCount.value > 0 }
        runBlocking { flows.captureEvents.emit(CaptureEvent.Ready) }
        waitFor { OverlayEvent.READY in overlayEvents }
        // The overlay counts down; a tap skips the rest.
        assertEquals("3", overlay.text)
        activity.requireViewById<ScanView>(R.id.jallelor_scan_view).performClick()
        waitFor { OverlayEvent.TAP_TO_START in overlayEvents && overlay.visibility == View.GONE }
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
