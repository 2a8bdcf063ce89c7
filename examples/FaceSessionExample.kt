package examples

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import com.jallelor.sdk.JalleLor
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.Options
import kotlinx.coroutines.runBlocking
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

/**
 * Plays the calling app of the face-capture library: starts the streaming stand-in, gets a token
 * from it, starts a session through the public entry, builds the capture activity that the
 * library launched (Robolectric does not create launched activities), and prints every state
 * until the session ends; then tries a second start while one is active.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FaceCamera::class])
class FaceSessionExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        FaceCamera.install(context)
        // The device's H.264 encoder: Robolectric's codec, which hands each input buffer on as its output.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })
        StreamingServer().use { server ->
            val token = server.issueToken("LIVENESS")
            val session = runBlocking { JalleLor.startSession(context, server.url, token, Options()) }
            println("session ${session.uuid}: ${session.currentState}")
            var last: JalleLorState? = session.currentState
            var step = 0
            val end = System.currentTimeMillis() + 60_000
            while (System.currentTimeMillis() < end) {
                shadowOf(context).nextStartedActivity?.let { intent ->
                    println("launched: ${intent.component?.shortClassName}")
                    Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
                    // A second start while this capture runs:
                    val refused = runBlocking { JalleLor.startSession(context, server.url, server.issueToken()) }
                    println("second start: ${refused.currentState}")
                }
                FaceCamera.image = face(step++)
                session.currentState.takeIf { it != last }?.let { last = it; println("state: $it") }
                if (!session.isActive && last !is JalleLorState.Connecting) break
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(40)
            }
            println("server received: ${server.received.groupingBy { it }.eachCount()}")
        }
    }

    /** A skin-toned oval on grey that moves a little from frame to frame. */
    private fun face(step: Int): Bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply {
        val canvas = Canvas(this)
        canvas.drawColor(Color.rgb(90, 90, 100))
        val x = 160f + (step % 10) - 5
        canvas.drawOval(x - 60, 40f, x + 60, 200f, Paint().apply { color = Color.rgb(224, 172, 140) })
    }
}
