package com.jallelor.sdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.jallelor.sdk.core.exception.CameraException
import com.jallelor.sdk.core.exception.CaptureAlreadyActiveException
import com.jallelor.sdk.core.exception.MultiWindowUnsupportedException
import com.jallelor.sdk.core.exception.NetworkException
import com.jallelor.sdk.impl.ui.FullPortraitActivity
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FaceCamera::class])
class FaceSessionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StreamingServer()
    private var session: Session? = null
    private val camera by lazy { FaceCamera.install(context) }

    @After
    fun tearDown() {
        session?.cancel()
        server.close()
    }

    private fun start(token: String = server.issueToken(), url: String = server.url, options: Options = Options()) =
        runBlocking { camera; JalleLor.startSession(context, url, token, options) }.also { session = it }

    private fun awaitState(session: Session, test: (JalleLorState) -> Boolean): JalleLorState {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            session.currentState.let { if (test(it)) return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        throw AssertionError("Still ${session.currentState}")
    }

    private fun awaitError(session: Session) = (awaitState(session) { it is JalleLorState.Error } as JalleLorState.Error).exception

    @Test
    fun aLivenessSessionRunsFromConnectingToTheServersResult() {
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })
        FaceCamera.image = Bitmap.createBitmap(IntArray(320 * 240) {
            val dx = (it % 320 - 160) / 60.0
            val dy = (it / 320 - 120) / 80.0
            if (dx * dx + dy * dy <= 1) Color.rgb(224, 172, 140) else Color.rgb(90, 90, 100)
        }, 320, 240, Bitmap.Config.ARGB_8888)
        val progress = CopyOnWriteArrayList<Double>()
        val app = CoroutineScope(Dispatchers.Unconfined).launch {
            JalleLor.sessionStates.collect { (it?.state as? JalleLorState.Processing)?.let { state -> progress += state.progress } }
        }
        val opened = start()
        awaitState(opened) { it == JalleLorState.Connected }
        val launched = awaitLaunched()
        assertEquals(FullPortraitActivity::class.java.name, launched.component?.className)
        // A second start while this one runs is refused without touching it.
        val refused = runBlocking { JalleLor.startSession(context, server.url, server.issueToken()) }
        assertTrue((refused.currentState as JalleLorState.Error).exception is CaptureAlreadyActiveException)
        val screen = Robolectric.buildActivity(FullPortraitActivity::class.java, launched).setup().get()
        // The stand-in judges frames that do not change as not live.
        assertEquals(JalleLorState.Failure(FailureReason("1", "no_variation")), awaitState(opened) { !opened.isActive })
        assertTrue(server.received.count { it == "frame" } >= 5)
        // The server's progress reached the app, never going back, and the screen.
        app.cancel()
        assertEquals(1.0, progress.last(), 0.0)
        assertEquals(progress.sorted(), progress)
        awaitState(opened) { screen.requireViewById<ScanView>(R.id.jallelor_scan_view).progress == 1f }
    }

    @Test
    fun theAppCancelsBeforeTheCapture() {
        val opened = start()
        awaitLaunched()
        opened.cancel()
        assertEquals(JalleLorState.Canceled(Actor.APP), awaitState(opened) { it is JalleLorState.Canceled })
        assertTrue(!opened.isActive)
        // The server is told through an abort.
        awaitState(opened) { "abort" in server.received }
    }

    @Test
    fun theUserCancelsOnTheCaptureScreen() {
        val opened = start()
        Robolectric.buildActivity(FullPortraitActivity::class.java, awaitLaunched()).setup().get().onBackPressed()
        assertEquals(JalleLorState.Canceled(Actor.USER), awaitState(opened) { it is JalleLorState.Canceled })
    }

    @Test
    fun aStartFromAnActivityInMultiWindowModeIsRefused() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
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
        awaitError(start(token = "forged")).let { assertTrue(it.reason, it.reason.contains("bad_token")) }
        awaitError(start(url = "ws://127.0.0.1:1/stream")).let { assertTrue(it.reason, it is NetworkException) }
        server.sendUnknown = true
        awaitError(start()).let { assertTrue(it.reason, it.reason.contains("unknown message")) }
    }

    @Test
    fun anUnansweredClaimTimesOut() {
        server.answerClaims = false
        val error = awaitError(start(options = Options(timeoutSeconds = 3)))
        assertTrue(error.reason, error.reason.contains("claim"))
    }

    private fun awaitLaunched(): android.content.Intent {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(context).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("No activity launched")
    }
}
