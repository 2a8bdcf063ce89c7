/*
 * Runs two document-finder sessions under Robolectric and prints what each one reports. The first
 * session uses the corner model and the classifier; the second uses only the classifier. session()
 * puts the settings and a feature model into a data manager, then takes an extraction client from
 * DocFinderPlugin and waits until the client wants frames. The listener's callbacks append to the
 * shared updates list and set finished. showUpdates() then drains that list: it prints hints,
 * saves the dewarped bitmap and draws the remaining updates through one overlay that is reused
 * across both sessions. Each frame is fed only after session() has returned, and its updates are
 * read after the main looper has idled.
 */
package examples

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Looper
import com.ixrerex.analytics.Analytics
import com.ixrerex.commons.camera.CameraUtils
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.commons.log.Log
import com.ixrerex.core.MobileContext
import com.ixrerex.core.cdn.CDNEncryptedEntry
import com.ixrerex.core.cdn.CDNFeatureModel
import com.ixrerex.core.error.Error
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.models.SettingsModel
import com.ixrerex.core.persistence.DataManager
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import com.ixrerex.sdk.enums.IxrerexFallbackReason
import ixrerex.docclassifier.DocFinderPlugin
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the SDK core's part for the document finder: puts the settings and the feature model (the
 * two encrypted model assets) into a data manager, builds the client and overlay through
 * DocFinderPlugin, feeds camera frames of a card on a dark table at 10 frames a second, draws the
 * overlay on each update and saves the dewarped image; then a session without the corner model.
 */
@RunWith(RobolectricTestRunner::class)
class DocFinderExample {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Both encrypted entries use this key; only their IVs differ.
     */
    private val key = ByteArray(16) { (it + 1).toByte() }
    /**
     * Each call returns a new 12-byte array that differs only in its last byte, which is set to
     * last.
     */
    private fun iv(last: Int) = ByteArray(12) { (0x20 + it).toByte() }.also { it[11] = last.toByte() }
    private val surface = Rect(0, 0, 480, 640)
    /**
     * The capture area lies inside the 480x640 surface and is 400x300. The same area is given to
     * the overlay's calculate and to every feed call.
     */
    private val area = Rect(40, 170, 440, 470)
    /**
     * Update states listed here are printed as text hints; any other state is drawn through the
     * overlay in showUpdates.
     */
    private val names = mapOf(
        ExtractionUpdateState.centerId to "center", ExtractionUpdateState.moveCloser to "move closer",
        ExtractionUpdateState.tooClose to "too close", ExtractionUpdateState.holdStraight to "hold straight",
        ExtractionUpdateState.holdStill to "hold still", ExtractionUpdateState.shotTaken to "shot taken",
        ExtractionUpdateState.saveImage to "save image"
    )

    @Test
    fun run() {
        Log.logLevel = Log.LogLevel.VERBOSE // the overlay draws in verbose mode only
        val docfinder = CDNEncryptedEntry("docfinderModel", "docfinder/corner_detector.tflite", key, iv(0x2c), context.assets)
        val classifier = CDNEncryptedEntry("classifierOnDevice", "docfinder/document_classifier.tflite", key, iv(0x2d), context.assets)

        println("== a card held still")
        val client = session(CDNFeatureModel(listOf(docfinder, classifier)))
        // The card(90, 225, 390, 415) frame is 300x190 and fits inside the area (40, 170, 440,
        // 470), while "card too large" spills over its edges.
        val frames = listOf(
            "no card" to card(0, 0, 0, 0), "small card" to card(180, 265, 300, 341),
            "card too large" to card(20, 150, 460, 430), "tilted card" to card(80, 225, 360, 415, skew = 30)
        ) + List(20) { "card centered" to card(90, 225, 390, 415) }
        for ((name, image) in frames) {
            // Only showUpdates sets shotTaken, so this check sees a shot one frame after the frame
            // that produced it.
            if (shotTaken || finished) break
            println("frame: $name")
            client.feed(Frame(image, Frame.MetaData(System.nanoTime())), PreviewProperties(Size(480, 640), Size(480, 640)), area)
            // Waits up to 10 s for at least one update, so each frame's output is printed under
            // its own name.
            idleUntil { updates.size > 0 }
            showUpdates()
            // Moves the looper clock on by 100 ms between frames, which gives the 10 frames a
            // second of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // After the frames run out, waits for onResult, onError or onFallback.
        idleUntil { finished }
        showUpdates()
        println("frame rates: ${client.getFramePerformance()}")
        Analytics.getEvents().filter { it.name == "classifierOnDevice" }.forEach { println("analytics: ${it.name} ${it.parameters}") }

        println("== a feature model without docfinderModel")
        // Only the new client's listener can end this session, so finished must start false.
        // shotTaken keeps its old value because no frames are fed.
        finished = false
        session(CDNFeatureModel(listOf(classifier)))
        idleUntil { finished }
        showUpdates()
        Analytics.getEvents().filter { it.name == "docFinderModelNotAvailable" }.forEach { println("analytics: ${it.name}") }
    }

    private val updates = ArrayList<Any>() // updates, and the end of the session as text
    private var finished = false
    private var shotTaken = false
    /**
     * calculate(surface, area) runs once, before any update reaches the overlay.
     */
    private val overlay = DocFinderPlugin().getOverlay(MobileContext(context)).apply { calculate(surface, area) }

    private fun session(featureModel: CDNFeatureModel): ExtractionClient {
        val dataManager = DataManager().apply {
            put(SettingsModel::class.java, SettingsModel())
            put(CDNFeatureModel::class.java, featureModel)
        }
        val client = DocFinderPlugin().getExtractionClient(context)
        client.listener = object : ExtractionClient.Listener {
            override fun onUpdate(update: ExtractionUpdateInterface<*>) { updates.add(update) }
            override fun onResult(result: Any?) { updates.add("result: $result"); finished = true }
            override fun onError(error: Error) { updates.add("error: ${error.errorCase}"); finished = true }
            override fun onFallback(reason: IxrerexFallbackReason) { updates.add("fallback: $reason"); finished = true }
        }
        client.configure(dataManager, ScanPartModel())
        client.previewProperties = PreviewProperties(Size(480, 640), Size(480, 640))
        client.start() // on a worker: shouldInitAsync
        // Returns either when the client asks for frames or when the session ended during
        // start-up, whichever comes first.
        idleUntil { client.shouldFeed() || finished }
        return client
    }

    private fun showUpdates() {
        for (update in updates) {
            // The terminal callbacks add plain strings, which are printed as they are.
            if (update !is ExtractionUpdateInterface<*>) { println(update); continue }
            val data = update.data
            when {
                update.state == ExtractionUpdateState.saveImage && data is Bitmap -> {
                    val file = File(context.filesDir, "document.png")
                    CameraUtils.saveBitmap(data, file, Bitmap.CompressFormat.PNG, 100, null)
                    val pixels = IntArray(data.width * data.height).also { data.getPixels(it, 0, data.width, 0, 0, data.width, data.height) }
                    // Counts pixels whose blue byte exceeds 128. The card's blue byte is 0xDA
                    // (218) and the table's is 0x30 (48), so the figure is the card's share as a
                    // truncated percentage.
                    val bright = pixels.count { it and 0xFF > 128 } * 100 / pixels.size
                    println("  save image: ${data.width}x${data.height}, $bright% card, saved to ${file.path} (${file.length()} bytes)")
                }
                update.state in names -> {
                    println("  hint: ${names[update.state]}")
                    // Once set, shotTaken stays true for the rest of the run.
                    shotTaken = shotTaken || update.state == ExtractionUpdateState.shotTaken
                }
                else -> {
                    overlay.update(update)
                    var drawn = "nothing"
                    // The canvas records whether the last path drawn used a dash effect; drawn
                    // stays "nothing" when the overlay draws no path.
                    overlay.doDraw(object : Canvas() {
                        override fun drawPath(path: Path, paint: Paint) {
                            drawn = if (paint.pathEffect is DashPathEffect) "dashed" else "solid"
                        }
                    })
                    println("  corners: $data -> overlay draws $drawn")
                }
            }
        }
        // Clearing the list means the next call prints only updates that arrived after this one.
        updates.clear()
    }

    /** A 480x640 frame of a dark table with a light card; skew moves its top edge right. */
    private fun card(left: Int, top: Int, right: Int, bottom: Int, skew: Int = 0) = ImageSource(480, 640, IntArray(480 * 640) { i ->
        val x = i % 480
        val y = i / 480
        // For skew 30 with top 225 and bottom 415, the shift is 30 at row 225 and 30*1/190 = 0 at
        // row 414, so only the top edge moves right. The bottom > top guard avoids dividing by
        // zero for the empty "no card" frame.
        val shift = if (bottom > top) skew * (bottom - y) / (bottom - top) else 0
        if (y in top until bottom && x - shift in left until right) 0xFFE8E4DA.toInt() else 0xFF2A2A30.toInt()
    })

    private fun idleUntil(condition: () -> Boolean) {
        // If the 10 s deadline passes with the condition still false, the method returns without
        // an error.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // This last idle runs tasks posted on the main looper even when the condition was already
        // true on entry.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
