package examples

import android.graphics.Rect
import android.os.Looper
import com.ixrerex.analytics.Analytics
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.core.Controller
import com.ixrerex.core.error.Error
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.models.AuthorizationModel
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import com.ixrerex.sdk.enums.IxrerexFallbackReason
import ixrerex.liveness.FaceArea
import ixrerex.liveness.LivenessFrame
import ixrerex.liveness.LivenessPlugin
import ixrerex.liveness.LivenessResult
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the SDK core's part for liveness capture: builds the controller with a session key, gets
 * the extraction client from LivenessPlugin (with its face detection: the box of the face's
 * pixels), feeds it camera frames of a face near and then far, and prints the updates, the saved
 * images and the analytics.
 */
@RunWith(RobolectricTestRunner::class)
class LivenessExample {
    @Test
    fun run() {
        val controller = Controller(RuntimeEnvironment.getApplication())
        // A 16-byte key with bytes 0 to 15.
        controller.authorizationModel.sessionKey = AuthorizationModel.SessionKey(ByteArray(16) { it.toByte() })
        // Called for each frame; it returns an area whose box is null when the frame has no skin
        // pixels.
        val client = LivenessPlugin().getExtractionClient(controller) { frame -> FaceArea(faceBox(frame.imageSource)) }
        client.listener = object : ExtractionClient.Listener {
            // States missing from HINTS print as null.
            override fun onUpdate(update: ExtractionUpdateInterface<*>) = println("update: ${HINTS[update.state]}")
            // This throws if the result is not a LivenessResult.
            override fun onResult(result: Any?) = printResult(result as LivenessResult)
            override fun onError(error: Error) = println("error: $error")
            override fun onFallback(reason: IxrerexFallbackReason) = println("fallback: $reason")
        }
        val preview = PreviewProperties(Size(SIDE, SIDE), Size(SIDE, SIDE))
        client.start()

        // No face, a face too near (360 px wide), then 240 px wide (near) twice, then 120 px wide
        // (far) until done.
        val faceWidths = listOf(0, 360, 240, 240, 120, 120, 120, 120, 120)
        faceWidths.forEachIndexed { i, width ->
            println("frame $i: face width $width")
            // Frame timestamps are 1000, 1100, 1200 …, 100 apart.
            client.feed(Frame(faceImage(width), Frame.MetaData(1000L + i * 100)), preview, Rect(0, 0, SIDE, SIDE))
            // Idling after each feed prints that frame's updates before the next frame line.
            shadowOf(Looper.getMainLooper()).idle()
        }
        Analytics.getEvents().filter { it.name == "liveness" }.forEach { println("analytics: ${it.type} ${it.name} ${it.parameters}") }
    }

    private fun printResult(result: LivenessResult) {
        for ((name, images) in listOf("near" to result.nearImages, "transition" to result.transitionImages, "far" to result.farImages)) {
            images.forEach {
                // This assumes every saved image has a file path; a null path throws here.
                val file = File(it.imageData.path!!)
                println("$name: ${file.name} ${file.length()} bytes, ${it.imageData.size.width}x${it.imageData.size.height} ${it.imageData.mimeType}, face ${it.area.rect}")
            }
        }
    }

    // A grey frame with a skin-coloured ellipse of the given width in its middle.
    private fun faceImage(width: Int): ImageSource {
        // a is half the width and b is 0.65 of it, so the face is 1.3 times as tall as wide: 240
        // wide makes it 312 high.
        val a = width / 2.0
        val b = width * 0.65
        return ImageSource(SIDE, SIDE, IntArray(SIDE * SIDE) { i ->
            val x = (i % SIDE - SIDE / 2 + 0.5) / a
            // The + 0.5 samples each pixel's centre, keeping the ellipse symmetric about the
            // middle.
            val y = (i / SIDE - SIDE / 2 + 0.5) / b
            // The width test comes first because with width 0, a and b are 0 and x and y are not
            // finite.
            if (width > 0 && x * x + y * y <= 1) SKIN else GREY
        })
    }

    // The core's face detection for these frames: the bounding box of the skin-coloured pixels.
    private fun faceBox(image: ImageSource): Rect? {
        // Right and bottom are exclusive (+ 1), so a 240-wide face gives a Rect 240 wide.
        val xs = image.getPixels().indices.filter { image.getPixels()[it] == SKIN }.map { it % SIDE }
        val ys = image.getPixels().indices.filter { image.getPixels()[it] == SKIN }.map { it / SIDE }
        // Null means no face, as in frame 0.
        return if (xs.isEmpty()) null else Rect(xs.min(), ys.min(), xs.max() + 1, ys.max() + 1)
    }

    private companion object {
        const val SIDE = 400
        const val SKIN = 0xFFE0AC8A.toInt()
        const val GREY = 0xFF808080.toInt()
        val HINTS = mapOf(
            ExtractionUpdateState.centerId to "no face", ExtractionUpdateState.tooClose to "too close",
            ExtractionUpdateState.moveCloser to "move closer", ExtractionUpdateState.holdStill to "hold still (saving)"
        )
    }
}
