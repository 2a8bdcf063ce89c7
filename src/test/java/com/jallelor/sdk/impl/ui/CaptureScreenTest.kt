package com.jallelor.sdk.impl.ui

import android.os.Looper
import android.view.View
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureScreenTest {
    private val flows = SessionFlows(MutableStateFlow(JalleLorState.Connecting))

    /** The view model as SessionComponent builds it. */
    private val viewModel = SessionViewModel(
        Options.UI(), flows.textureEvents, flows.errorState, flows.previewSize, flows.progressPercent,
        flows.faceStatus, flows.orientation, flows.deviceOrientation, flows.guideRect, flows.analysisSize,
        flows.faceDetectionState, flows.qualityState, flows.lightingState, flows.overlayEvents, flows.captureEvents,
        flows.progressEvents, flows.hintEvents, flows.timeoutEvents, flows.resultEvents, flows.errorMessageEvents, flows.hintText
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
        // GENUINE_PRESENCE_ASSURANCE: once ready the screen asks for the countdown.
        val overlayEvents = mutableListOf<OverlayEvent?>()
        Thread { runBlocking { flows.overlayEvents.collect { overlayEvents.add(it) } } }.apply { isDaemon = true }.start()
        Thread.sleep(100)
        runBlocking { flows.captureEvents.emit(CaptureEvent.Ready) }
        waitFor { OverlayEvent.READY in overlayEvents }
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
