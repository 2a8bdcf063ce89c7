package examples

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.widget.TextView
import com.jallelor.sdk.JalleLor
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.Options
import com.jallelor.sdk.R
import com.jallelor.sdk.impl.ui.ConfigView
import com.jallelor.sdk.impl.ui.OverlayView
import com.jallelor.sdk.impl.ui.ScanView
import java.time.Duration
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSensor
import stubs.FaceCamera
import stubs.StreamingServer

/**
 * Plays the calling app of the face-capture library: starts the streaming stand-in, gets a token
 * from it, starts a session through the public entry, builds the capture activity that the
 * library launched (Robolectric does not create launched activities), and prints every state
 * and the screen's hints until the session ends; tries a second start while one is active; then
 * runs a session whose camera sees no face, where the user gives up with back; then a
 * GENUINE_PRESENCE_ASSURANCE session, printing the countdown and flash colours that its screen shows;
 * then a LIVENESS session with a server that asks for sealed frames. After each capture it prints
 * what the server's face frames carried and the renderer rate of the last telemetry.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FaceCamera::class])
class FaceSessionExample {
    /** The phone's accelerometer, which moves with every frame of a capture. */
    private val accelerometer by lazy { ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(it).setName("accelerometer") } }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        FaceCamera.install(context)
        // The device's H.264 encoder: Robolectric's codec, which hands each input buffer on as its output.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })
        // The developer's debug switch: the screen shows its status text.
        context.getSharedPreferences("jallelor", Context.MODE_PRIVATE).edit().putBoolean("debug", true).commit()
        // The app follows every state of every session.
        val printer = CoroutineScope(Dispatchers.Unconfined).launch {
            // Null states are skipped, and only the first 8 characters of the session's UUID are
            // printed.
            JalleLor.sessionStates.filterNotNull().collect { println("session ${it.session.uuid.toString().take(8)}: ${it.state}") }
        }
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        sensors.addSensor(accelerometer)
        StreamingServer().use { server ->
            println("-- LIVENESS, the camera sees a face:")
            capture(server, "LIVENESS", ::face) {
                println("second start while it runs:")
                // The returned session is not used; only the printed states show how the library
                // handles a start while one is active.
                runBlocking { JalleLor.startSession(context, server.url, server.issueToken()) }
            }
            // Counts of each distinct item the server received across this first capture.
            println("server received: ${server.received.groupingBy { it }.eachCount()}")
            report(server, 0)
            println("-- LIVENESS, the camera sees no face:")
            // A uniform 320x240 grey frame with no skin-toned pixels at all.
            val grey = Bitmap.createBitmap(IntArray(320 * 240) { Color.rgb(90, 90, 100) }, 320, 240, Bitmap.Config.ARGB_8888)
            capture(server, "LIVENESS", { grey }, backOnHint = true)
            println("-- GENUINE_PRESENCE_ASSURANCE, the screen counts down and flashes its colours:")
            // The room's light, which the light sensor reports as often as the camera takes a frame.
            val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT).also { sensors.addSensor(it) }
            // Both sizes are taken here so that only what this session adds is printed and
            // reported.
            val before = server.received.size
            val faceFramesBefore = server.faceFrames.size
            capture(server, "GENUINE_PRESENCE_ASSURANCE", {
                // Each camera frame first sends a light reading of 180, so light samples keep pace
                // with frames.
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(180f)).build(), light)
                face(it)
            })
            println("server received: ${server.received.drop(before).groupingBy { it }.eachCount()}")
            report(server, faceFramesBefore)
        }
        println("-- LIVENESS, the server asks for sealed frames:")
        // A fresh server, closed by use when the block ends, even on an exception.
        StreamingServer(encryptFrames = true).use {
            capture(it, "LIVENESS", ::face)
            report(it, 0)
        }
        // Cancelling stops the collector; left running, it would keep printing states after the
        // run.
        printer.cancel()
    }

    /** What the face frames that [server] received from the [from]th on carried, and the last telemetry's renderer rate. */
    private fun report(server: StreamingServer, from: Int) {
        // faceFrames is copied under its own lock before counting.
        val frames = synchronized(server.faceFrames) { server.faceFrames.drop(from) }
        // Frames without "sensors" count as 0 samples, and frames without "quality" count as 0
        // through optInt.
        println("face frames: ${frames.size}, with sensor samples: ${frames.count { (it.optJSONArray("sensors")?.length() ?: 0) > 0 }}, " +
            "with a face region: ${frames.count { it.has("region") }}, with quality > 0: ${frames.count { it.optInt("quality") > 0 }}")
        println("last telemetry, renderer rate: ${server.telemetry?.optJSONObject("telemetry")?.opt("rfs")}")
    }

    /**
     * Runs one session while the camera sees [image] (by frame), printing the screen's hints as they
     * change; [onLaunch] runs once the screen is up; with [backOnHint] the user presses back at the
     * first hint.
     */
    private fun capture(server: StreamingServer, type: String, image: (Int) -> Bitmap, backOnHint: Boolean = false, onLaunch: () -> Unit = {}) {
        val context = RuntimeEnvironment.getApplication()
        val session = runBlocking { JalleLor.startSession(context, server.url, server.issueToken(type), Options()) }
        var screen: Activity? = null
        var hint: String? = null
        var flash: Int? = null
        var time = System.currentTimeMillis()
        var step = 0
        // Each capture has a 60 s cap; the progress wait further down uses the same deadline.
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            // What the screen shows is read once more after the end.
            val ended = !session.isActive || System.currentTimeMillis() >= end
            shadowOf(context).nextStartedActivity?.let { intent ->
                println("launched: ${intent.component?.shortClassName}")
                // Robolectric does not start launched activities itself, so the intent's class is
                // built here by name and setup() takes it through create, start and resume.
                screen = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
                // onLaunch runs once for each launched activity.
                onLaunch()
            }
            // The phone sways a little in the user's hand.
            val sway = SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0.1f * (step % 5), 9.81f, 0.2f)).build()
            // The x value cycles 0, 0.1 … 0.4 every 5 steps; y stays near gravity (9.81).
            shadowOf(context.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(sway, accelerometer)
            // step grows every round, so image receives 0, 1, 2, … for successive frames.
            FaceCamera.image = image(step++)
            // The screen's clock keeps up with the real one, so its countdown runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - time))
            time = System.currentTimeMillis()
            // A line is printed only when the text changes. With backOnHint, back is pressed at
            // each new hint text.
            screen?.requireViewById<OverlayView>(R.id.jallelor_overlay)?.text?.takeIf { it != hint }?.let {
                hint = it
                println("hint on screen: $it")
                if (backOnHint) println("the user presses back").also { screen?.onBackPressed() }
            }
            (screen?.requireViewById<ConfigView>(R.id.jallelor_config_view)?.background as? ColorDrawable)?.color?.takeIf { it != flash }?.let {
                flash = it
                // The full ARGB value as 8 hex digits, e.g. #FF000000 for opaque black.
                println("flash on screen: #%08X".format(it))
            }
            if (ended) break
            // About 25 rounds a second, apart from the time each round's work takes.
            Thread.sleep(40)
        }
        screen?.let {
            val scanView = it.requireViewById<ScanView>(R.id.jallelor_scan_view)
            // The screen catches up with the server's last progress (100% comes before a success).
            while (session.currentState == JalleLorState.Success && scanView.progress < 1f && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            // Progress runs from 0 to 1 and is truncated, so 0.999 prints as 99%.
            println("screen: progress ${(scanView.progress * 100).toInt()}%, debug status text \"${it.requireViewById<TextView>(R.id.jallelor_status_text).text}\"")
        }
    }

    /**
     * A skin-toned oval on grey that moves a little from frame to frame (pixels set directly:
     * Robolectric's canvas draws nothing).
     */
    private fun face(step: Int): Bitmap = Bitmap.createBitmap(IntArray(320 * 240) {
        // The oval's centre shifts by -5..4 px with step % 10 (step 0 puts it at x = 165). Its
        // radii are 60 px across and 80 px down.
        val dx = (it % 320 - 160 - (step % 10 - 5)) / 60.0
        val dy = (it / 320 - 120) / 80.0
        if (dx * dx + dy * dy <= 1) Color.rgb(224, 172, 140) else Color.rgb(90, 90, 100)
    }, 320, 240, Bitmap.Config.ARGB_8888)
}
