package examples

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.jallelor.sdk.JalleLor
import com.jallelor.sdk.Options
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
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
        // The app follows every state of every session.
        val printer = CoroutineScope(Dispatchers.Unconfined).launch {
            JalleLor.sessionStates.filterNotNull().collect { println("session ${it.session.uuid.toString().take(8)}: ${it.state}") }
        }
        StreamingServer().use { server ->
            val token = server.issueToken("LIVENESS")
            val session = runBlocking { JalleLor.startSession(context, server.url, token, Options()) }
            var step = 0
            val end = System.currentTimeMillis() + 60_000
            while (session.isActive && System.currentTimeMillis() < end) {
                shadowOf(context).nextStartedActivity?.let { intent ->
                    println("launched: ${intent.component?.shortClassName}")
                    Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
                    println("second start while it runs:")
                    runBlocking { JalleLor.startSession(context, server.url, server.issueToken()) }
                }
                FaceCamera.image = face(step++)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(40)
            }
            println("server received: ${server.received.groupingBy { it }.eachCount()}")
        }
        printer.cancel()
    }

    /**
     * A skin-toned oval on grey that moves a little from frame to frame (pixels set directly:
     * Robolectric's canvas draws nothing).
     */
    private fun face(step: Int): Bitmap = Bitmap.createBitmap(IntArray(320 * 240) {
        val dx = (it % 320 - 160 - (step % 10 - 5)) / 60.0
        val dy = (it / 320 - 120) / 80.0
        if (dx * dx + dy * dy <= 1) Color.rgb(224, 172, 140) else Color.rgb(90, 90, 100)
    }, 320, 240, Bitmap.Config.ARGB_8888)
}
