/*
 * Runs the doc-finder extraction client from DocFinderPlugin on generated 480x640 card frames,
 * with encrypted model entries read from assets and listener callbacks recorded in fields. start()
 * stores the settings and CDN entries in a DataManager, attaches the listener, configures and
 * starts the client, and waits until it asks for frames or falls back. feed() passes one frame
 * with the fixed area, waits for its updates and then moves the main looper clock on, which is
 * what lets time-based holds advance. The tests cover the hold-still capture and dewarp, the hint
 * for each card position, the fallbacks, overlay drawing and the rectangle check.
 */
package ixrerex.docclassifier

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.os.Looper
import com.ixrerex.analytics.Analytics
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
import com.ixrerex.core.models.ExtractionModeModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.models.SettingsModel
import com.ixrerex.core.persistence.DataManager
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import com.ixrerex.sdk.enums.IxrerexFallbackReason
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import support.waitFor

@RunWith(RobolectricTestRunner::class)
class DocFinderClientTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Shared by every entry unless another key is passed to entry().
     */
    private val key = ByteArray(16) { (it + 1).toByte() }
    /**
     * The guide area handed to every feed, 400x300 px.
     */
    private val area = Rect(40, 170, 440, 470)
    private val models = DataManager()
    /**
     * Filled by the listener; feed() clears it before each frame.
     */
    private val updates = ArrayList<ExtractionUpdateInterface<*>>()
    private var fallback: IxrerexFallbackReason? = null
    private var finished = false

    /**
     * The 12-byte array is the same for every entry except its last byte, which comes from last.
     */
    private fun entry(id: String, file: String, last: Int, key: ByteArray = this.key) = CDNEncryptedEntry(
        id, "docfinder/$file", key, ByteArray(12) { (0x20 + it).toByte() }.also { it[11] = last.toByte() }, context.assets
    )
    /**
     * Getters, so each use builds a new entry.
     */
    private val docfinder get() = entry("docfinderModel", "corner_detector.tflite", 0x2c)
    private val classifier get() = entry("classifierOnDevice", "document_classifier.tflite", 0x2d)

    private fun start(settings: SettingsModel, vararg entries: CDNEncryptedEntry): ExtractionClient {
        models.put(SettingsModel::class.java, settings)
        models.put(CDNFeatureModel::class.java, CDNFeatureModel(entries.toList()))
        return DocFinderPlugin().getExtractionClient(context).apply {
            listener = object : ExtractionClient.Listener {
                override fun onUpdate(update: ExtractionUpdateInterface<*>) { updates.add(update) }
                override fun onResult(result: Any?) { finished = true }
                // Rethrows any error reported to the listener.
                override fun onError(error: Error) { throw error }
                override fun onFallback(reason: IxrerexFallbackReason) { fallback = reason }
            }
            configure(models, ScanPartModel())
            start()
            // A client that cannot run reports a fallback instead of asking for frames, so both
            // ends of the wait are needed.
            waitFor { shouldFeed() || fallback != null }
        }
    }

    /** Feeds one frame, waits for its updates (or a fallback) and moves the clock on by [stepMs]. */
    private fun feed(client: ExtractionClient, image: ImageSource, stepMs: Long = 100): List<Int?> {
        updates.clear()
        client.feed(Frame(image, Frame.MetaData(0)), PreviewProperties(Size(480, 640), Size(480, 640)), area)
        waitFor { updates.isNotEmpty() || fallback != null }
        // Advances the paused clock by stepMs after the frame, so frames appear stepMs apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        return updates.map { it.state }
    }

    /** A 480x640 frame of a dark table with a light card; skew moves its top edge right. */
    private fun card(left: Int, top: Int, right: Int, bottom: Int, skew: Int = 0) = ImageSource(480, 640, IntArray(480 * 640) { i ->
        val x = i % 480
        val y = i / 480
        // The shift falls from skew at the top row to 0 at the bottom; with skew 30 from 225 to
        // 415, row 320 shifts 30 × 95 / 190 = 15 px. The bottom > top check avoids dividing by
        // zero for an empty card.
        val shift = if (bottom > top) skew * (bottom - y) / (bottom - top) else 0
        if (y in top until bottom && x - shift in left until right) 0xFFE8E4DA.toInt() else 0xFF2A2A30.toInt()
    })

    /**
     * Names of the analytics events logged after index from.
     */
    private fun events(from: Int) = Analytics.getEvents().drop(from).map { it.name }

    /** Holds the card still until the capture; returns the dewarped image. */
    private fun capture(client: ExtractionClient): Bitmap {
        var states = emptyList<Int?>()
        for (i in 0 until 20) {
            states = feed(client, card(90, 225, 390, 415))
            // The first frame starts the hold; frames come every 100 ms, so 1.5 s passes at the 16th.
            if (ExtractionUpdateState.shotTaken in states) { assertEquals(16, i); break }
            // Every frame but the first must report holdStill.
            assertTrue(ExtractionUpdateState.holdStill in states || i == 0)
        }
        assertTrue(ExtractionUpdateState.shotTaken in states)
        waitFor { finished }
        // The dewarped image arrives as the data of the saveImage update.
        return updates.first { it.state == ExtractionUpdateState.saveImage }.data as Bitmap
    }

    @Test
    fun cardHeldStillIsCapturedDewarpedAndClassified() {
        val before = Analytics.getEvents().size
        val image = capture(start(SettingsModel(), docfinder, classifier))
        // The 300x190 card plus 12 % and 32 % margins; card in the middle, table at the edge.
        assertEquals(336f, image.width.toFloat(), 3f)
        assertEquals(250f, image.height.toFloat(), 4f)
        // Card colour at the centre, table colour in the corner.
        assertEquals(0xFFE8E4DA.toInt(), image.getPixel(image.width / 2, image.height / 2))
        assertEquals(0xFF2A2A30.toInt(), image.getPixel(5, 5))
        // The classifier logs an event naming its model file and a country.
        val event = Analytics.getEvents().drop(before).first { it.name == "classifierOnDevice" }
        assertEquals("docfinder/document_classifier.tflite", event.parameters["file"])
        assertNotNull(event.parameters["country"])
    }

    @Test
    fun theCaptureDewarpsItsOwnFrameWhenTheNextOneIsAlreadyCroppedAndReleasesBoth() {
        val client = start(SettingsModel(), docfinder)
        // Sixteen frames held still, so the next frame fed takes the shot.
        for (i in 0 until 16) feed(client, card(90, 225, 390, 415))
        // Both frames are cropped before the first one's callback captures; the second is 10 px to the right.
        val frames = listOf(card(90, 225, 390, 415), card(100, 225, 400, 415))
        // Fed one after another without waiting for their updates.
        frames.forEach { client.feed(Frame(it, Frame.MetaData(0)), PreviewProperties(Size(480, 640), Size(480, 640)), area) }
        waitFor { finished }
        val image = updates.first { it.state == ExtractionUpdateState.saveImage }.data as Bitmap
        // The card begins 18 px in (half the 12 % margin); from the second frame it would begin at 28.
        assertEquals(0xFFE8E4DA.toInt(), image.getPixel(22, image.height / 2))
        // Both frames' pixels have been released.
        assertTrue(frames.all { it.getPixels().isEmpty() })
    }

    @Test
    fun hintsForEachPosition() {
        val client = start(SettingsModel(), docfinder)
        // No card: the model's corners are out of range, so no corners and the center hint.
        assertTrue(ExtractionUpdateState.centerId in feed(client, card(0, 0, 0, 0)))
        // A card only 120x76 px is too small.
        assertTrue(ExtractionUpdateState.moveCloser in feed(client, card(180, 265, 300, 341)))
        // A skew of 30 px tilts the card out of its rectangle.
        assertTrue(ExtractionUpdateState.holdStraight in feed(client, card(80, 225, 360, 415, skew = 30)))
        // A card of 440x280 px is larger than the 400x300 area allows.
        assertTrue(ExtractionUpdateState.tooClose in feed(client, card(20, 150, 460, 430)))
        // Aligned but moved since the last frame, then held still.
        assertFalse(ExtractionUpdateState.holdStill in feed(client, card(90, 225, 390, 415)))
        // A 2 px move still counts as held still.
        assertTrue(ExtractionUpdateState.holdStill in feed(client, card(92, 225, 392, 415)))
    }

    @Test
    fun fallbacks() {
        var before = Analytics.getEvents().size
        start(SettingsModel(), classifier)
        waitFor { fallback != null }
        // With no doc-finder entry the client falls back at once.
        assertEquals(IxrerexFallbackReason.LOW_PERFORMANCE, fallback)
        assertTrue("docFinderModelNotAvailable" in events(before))

        // A model that does not decrypt: cleaned from the feature model; a classifier failure is only cleaned.
        fallback = null
        before = Analytics.getEvents().size
        // Built with a different key, so the model does not decrypt.
        start(SettingsModel(), entry("docfinderModel", "corner_detector.tflite", 0x2c, ByteArray(16)))
        waitFor { fallback != null }
        assertFalse(models.get(CDNFeatureModel::class.java).has("docfinderModel"))
        assertEquals(listOf("docFinderLoadingFailed"), events(before))
        // With analytics off the classifier is not even loaded, so it stays in the feature model.
        val brokenClassifier = entry("classifierOnDevice", "document_classifier.tflite", 0x2c)
        // Analytics are turned off for this start only.
        start(SettingsModel().apply { isAnalyticsEnabled = false }, docfinder, brokenClassifier)
        assertTrue(models.get(CDNFeatureModel::class.java).has("classifierOnDevice"))
        fallback = null
        val client = start(SettingsModel(), docfinder, brokenClassifier)
        waitFor { "classifierOnDeviceLoadingFailed" in events(before) }
        // A broken classifier does not stop the client from asking for frames.
        assertTrue(client.shouldFeed())
        assertFalse(models.get(CDNFeatureModel::class.java).has("classifierOnDevice"))

        // Two frames a second against a threshold of 4, for the violation limit of 3 samples.
        for (i in 0 until 10) if (fallback == null) feed(client, card(0, 0, 0, 0), stepMs = 500)
        waitFor { models.get(ExtractionModeModel::class.java) != null }
        assertEquals(IxrerexFallbackReason.LOW_PERFORMANCE, fallback)
        // The fallback also turns doc finding off in the extraction mode model.
        assertFalse(models.get(ExtractionModeModel::class.java).isDocFinderEnabled)
    }

    @After
    fun resetLogLevel() {
        // Puts back the level that the overlay test raises.
        Log.logLevel = Log.LogLevel.INFO
    }

    @Test
    fun overlayDrawsSolidWhenDetectedAndDashedWhenNot() {
        Log.logLevel = Log.LogLevel.VERBOSE
        // calculate() takes the full 480x640 frame and the guide area.
        val overlay = DocFinderPlugin().getOverlay(MobileContext(context)).apply { calculate(Rect(0, 0, 480, 640), area) }
        val corners = CornerPoints(PointF(90f, 225f), PointF(390f, 225f), PointF(390f, 415f), PointF(90f, 415f)).getPoints()
        val drawn = ArrayList<Boolean>()
        // Records only whether each drawn path has a dash effect.
        val canvas = object : Canvas() {
            override fun drawPath(path: Path, paint: Paint) { drawn.add(paint.pathEffect is DashPathEffect) }
        }
        overlay.update(ExtractionUpdateInterface.build(CornerState.getDetectedState(), corners))
        overlay.doDraw(canvas)
        overlay.update(ExtractionUpdateInterface.build(CornerState.getNotDetectedState(), corners))
        overlay.doDraw(canvas)
        overlay.update(ExtractionUpdateInterface.build(CornerState.getDetectedState(), emptyList<PointF>()))
        overlay.doDraw(canvas)
        // Detected corners draw solid, undetected ones dashed, and an empty corner list draws
        // nothing, leaving exactly two entries.
        assertEquals(listOf(false, true), drawn)
    }

    @Test
    fun rectangularChecksTheAngleAtBottomRight() {
        // Angles 87.4, 89.9, 94.1 (at bR) and 88.6 degrees.
        assertFalse(CornerPoints(PointF(0f, 0f), PointF(200f, 0f), PointF(199.82f, 117.98f), PointF(6.06f, 131.55f)).isRectangular())
        // A perfect 200x120 rectangle passes.
        assertTrue(CornerPoints(PointF(0f, 0f), PointF(200f, 0f), PointF(200f, 120f), PointF(0f, 120f)).isRectangular())
    }
}
