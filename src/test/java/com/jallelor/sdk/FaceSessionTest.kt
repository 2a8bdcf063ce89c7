/*
 * Runs whole face sessions through JalleLor.startSession under Robolectric, against a
 * StreamingServer and the FaceCamera shadow, and checks the session's states, the screen it
 * launches and what the server received. Each test that needs a picture sets FaceCamera.image
 * first, and tests that encode also register an encoder. start() records the session it opens so
 * that tearDown cancels it before closing the server. awaitState and awaitLaunched poll with
 * waitFor for up to 15 s and hand back the value that met the condition.
 */
package com.jallelor.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.jallelor.sdk.core.exception.CameraException
import com.jallelor.sdk.core.exception.CaptureAlreadyActiveException
import com.jallelor.sdk.core.exception.MultiWindowUnsupportedException
import com.jallelor.sdk.core.exception.NetworkException
import com.jallelor.sdk.impl.ui.ConfigView
import com.jallelor.sdk.impl.ui.FullPortraitActivity
import com.jallelor.sdk.impl.ui.OverlayView
import com.jallelor.sdk.impl.ui.ScanView
import com.jallelor.sdk.session.Session
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec
import stubs.FaceCamera
import stubs.StreamingServer
import support.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FaceCamera::class])
class FaceSessionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StreamingServer()
    /**
     * Only start() sets this, so sessions opened directly through JalleLor.startSession are not
     * cancelled in tearDown.
     */
    private var session: Session? = null
    /**
     * Lazy, so a camera exists only once start() touches it; the test that calls
     * JalleLor.startSession directly without start() runs with no camera installed.
     */
    private val camera by lazy { FaceCamera.install(context) }

    @After
    fun tearDown() {
        session?.cancel()
        server.close()
    }

    /**
     * Touching camera installs it before the session opens, and each call takes a fresh token
     * unless one is passed; runBlocking waits for startSession to return the session.
     */
    private fun start(token: String = server.issueToken(), url: String = server.url, options: Options = Options()) =
        runBlocking { camera; JalleLor.startSession(context, url, token, options) }.also { session = it }

    /**
     * Keeps each state the predicate saw, so the result is the state that satisfied it rather than
     * a later one read afterwards.
     */
    private fun awaitState(session: Session, test: (JalleLorState) -> Boolean): JalleLorState {
        var state = session.currentState
        waitFor(15_000) { test(session.currentState.also { state = it }) }
        return state
    }

    /**
     * nextStartedActivity removes the intent it returns, so the one found is kept in launched
     * instead of being read a second time.
     */
    private fun awaitLaunched(): Intent {
        var launched: Intent? = null
        waitFor(15_000) { shadowOf(context).nextStartedActivity?.also { launched = it } != null }
        return launched!!
    }

    /**
     * A "video/avc" encoder with 1 shl 20 = 1,048,576-byte input and output buffers that copies
     * each input buffer straight to its output.
     */
    private fun encoder() =
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })

    /** A skin-toned oval on grey, [shift] pixels right of the middle (pixels set directly: Robolectric's canvas draws nothing). */
    private fun face(shift: Int = 0) = Bitmap.createBitmap(IntArray(320 * 240) {
        // dx scales by 60 and dy by 80, so the oval is 120 px wide and 160 px tall around (160 +
        // shift, 120); for example, pixel (220, 120) with shift 0 gives dx = 1 and dy = 0, which
        // lies on the edge.
        val dx = (it % 320 - 160 - shift) / 60.0
        val dy = (it / 320 - 120) / 80.0
        if (dx * dx + dy * dy <= 1) Color.rgb(224, 172, 140) else Color.rgb(90, 90, 100)
    }, 320, 240, Bitmap.Config.ARGB_8888)

    private fun awaitError(session: Session) = (awaitState(session) { it is JalleLorState.Error } as JalleLorState.Error).exception

    @Test
    fun aLivenessSessionRunsFromConnectingToTheServersResult() {
        encoder()
        FaceCamera.image = face()
        val progress = CopyOnWriteArrayList<Double>()
        // Unconfined runs the collector on whichever thread emits, so each Processing progress is
        // added as it is emitted; the copy-on-write list is read later from the test thread.
        val app = CoroutineScope(Dispatchers.Unconfined).launch {
            JalleLor.sessionStates.collect { (it?.state as? JalleLorState.Processing)?.let { state -> progress += state.progress } }
        }
        val opened = start()
        // The session must reach Connected before its screen is launched and checked.
        awaitState(opened) { it == JalleLorState.Connected }
        val launched = awaitLaunched()
        assertEquals(FullPortraitActivity::class.java.name, launched.component?.className)
        // A second start while this one runs is refused without touching it.
        val refused = runBlocking { JalleLor.startSession(context, server.url, server.issueToken()) }
        assertTrue((refused.currentState as JalleLorState.Error).exception is CaptureAlreadyActiveException)
        // Creates and resumes the launched screen from its intent, as the system would.
        val screen = Robolectric.buildActivity(FullPortraitActivity::class.java, launched).setup().get()
        // The stand-in judges frames that do not change as not live.
        assertEquals(JalleLorState.Failure(FailureReason("1", "no_variation")), awaitState(opened) { !opened.isActive })
        // At least five frames reached the server before its answer.
        assertTrue(server.received.count { it == "frame" } >= 5)
        // Each face frame carries the face that the scanner found in it.
        assertTrue(synchronized(server.faceFrames) { server.faceFrames.all { it.has("region") } })
        // The server's progress reached the app, never going back, and the screen.
        app.cancel()
        // Read after the collector is cancelled, so the list no longer grows; the last progress
        // must be exactly 1.0.
        assertEquals(1.0, progress.last(), 0.0)
        // The list equals its sorted copy only when no value ever fell below an earlier one.
        assertEquals(progress.sorted(), progress)
        // Polled rather than read once, since the scan view's Float progress is set by the screen
        // apart from the session's state.
        awaitState(opened) { screen.requireViewById<ScanView>(R.id.jallelor_scan_view).progress == 1f }
    }

    @Test
    fun aGenuinePresenceSessionFlashesAfterTheTapAndStreamsAFaceFrameForEachFlash() {
        encoder()
        FaceCamera.image = face()
        // The token asks the server for a GENUINE_PRESENCE_ASSURANCE session.
        val opened = start(token = server.issueToken("GENUINE_PRESENCE_ASSURANCE"))
        val screen = Robolectric.buildActivity(FullPortraitActivity::class.java, awaitLaunched()).setup().get()
        val overlay = screen.requireViewById<OverlayView>(R.id.jallelor_overlay)
        // Once the camera runs the screen counts down; the user's tap skips the rest, and the screen flashes
        // its first colour well before the countdown's three seconds.
        waitFor { overlay.text == "3" }
        val tapped = System.nanoTime()
        screen.requireViewById<ScanView>(R.id.jallelor_scan_view).performClick()
        // The flash shows as the overlay hidden and the config view's background turned into a
        // ColorDrawable.
        waitFor { overlay.visibility == View.GONE && screen.requireViewById<ConfigView>(R.id.jallelor_config_view).background is ColorDrawable }
        // 3_000_000_000 ns is the countdown's 3 s.
        assertTrue(System.nanoTime() - tapped < 3_000_000_000L)
        // The face moves a little, so the server, which answers once a face frame has come for each flash, finds it live.
        val faces = List(10) { face(it - 5) }
        var frame = 0
        // Each poll swaps in the next face, cycling through them with frame++ % 10, so the image
        // keeps changing until the session ends.
        waitFor(15_000) { FaceCamera.image = faces[frame++ % faces.size]; !opened.isActive }
        assertEquals(JalleLorState.Success, opened.currentState)
        // Each face frame carries the quality that the flash analysis computed for it.
        assertTrue(synchronized(server.faceFrames) { server.faceFrames.all { it.optInt("quality") > 0 } })
    }

    @Test
    fun theAppCancelsBeforeTheCapture() {
        val opened = start()
        awaitLaunched()
        opened.cancel()
        // Cancelling from the app ends the session as Canceled with Actor.APP.
        assertEquals(JalleLorState.Canceled(Actor.APP), awaitState(opened) { it is JalleLorState.Canceled })
        assertTrue(!opened.isActive)
        // The server is told through an abort.
        awaitState(opened) { "abort" in server.received }
    }

    @Test
    fun theUserCancelsOnTheCaptureScreen() {
        // The developer's debug switch shows the status text.
        context.getSharedPreferences("jallelor", Context.MODE_PRIVATE).edit().putBoolean("debug", true).commit()
        // Plain grey with no skin-toned pixels, so no face can be found.
        FaceCamera.image = Bitmap.createBitmap(IntArray(320 * 240) { Color.rgb(90, 90, 100) }, 320, 240, Bitmap.Config.ARGB_8888)
        val opened = start()
        val screen = Robolectric.buildActivity(FullPortraitActivity::class.java, awaitLaunched()).setup().get()
        // No face in sight: the screen says so, and its status text tells what the detector reported.
        waitFor {
            screen.requireViewById<OverlayView>(R.id.jallelor_overlay).text == screen.getString(R.string.jallelor_hint_no_face) &&
                screen.requireViewById<TextView>(R.id.jallelor_status_text).text.isNotEmpty()
        }
        // Back on the capture screen cancels with Actor.USER and finishes the screen.
        screen.onBackPressed()
        assertEquals(JalleLorState.Canceled(Actor.USER), awaitState(opened) { it is JalleLorState.Canceled })
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aStartFromAnActivityInMultiWindowModeIsRefused() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The start comes from this activity while its shadow reports multi-window mode.
        shadowOf(activity).setInMultiWindowMode(true)
        val refused = runBlocking { JalleLor.startSession(activity, server.url, server.issueToken()) }
        assertTrue((refused.currentState as JalleLorState.Error).exception is MultiWindowUnsupportedException)
    }

    @Test
    fun aFailureWhileOpeningGivesAnErrorSession() {
        // No camera on the device: building the session's camera fails.
        val failed = runBlocking { JalleLor.startSession(context, server.url, server.issueToken()) }
        assertTrue((failed.currentState as JalleLorState.Error).exception is CameraException)
        assertTrue(!failed.isActive)
    }

    @Test
    fun aBadTokenAnUnreachableServerAndAnUnknownMessageEndInANetworkError() {
        // Each reason is passed as the assertion message, so a failure shows it.
        awaitError(start(token = "forged")).let { assertTrue(it.reason, it.reason.contains("bad_token")) }
        // Port 1 on the loopback address has no server to connect to.
        awaitError(start(url = "ws://127.0.0.1:1/stream")).let { assertTrue(it.reason, it is NetworkException) }
        server.sendUnknown = true
        awaitError(start()).let { assertTrue(it.reason, it.reason.contains("unknown message")) }
    }

    @Test
    fun anUnansweredClaimTimesOut() {
        server.answerClaims = false
        // A 3 s timeout bounds the wait for the unanswered claim.
        val error = awaitError(start(options = Options(timeoutSeconds = 3)))
        assertTrue(error.reason, error.reason.contains("claim"))
    }
}
