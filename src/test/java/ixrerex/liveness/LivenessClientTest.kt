/*
 * Scripts a liveness session as a list of face widths and checks the prompts, the near, transition
 * and far frame groups, the encrypted files and the analytics it produces. capture builds the
 * client through LivenessPlugin with a face finder that reads each width back from the frame's
 * pixel. Its listener fills the shared updates and result, which are read after the main looper is
 * idled. The last test calls extract and shutdown on the client directly.
 */
package ixrerex.liveness

import android.graphics.Rect
import android.os.Looper
import com.ixrerex.analytics.Analytics
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.ImageData
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.core.Controller
import com.ixrerex.core.error.Error
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.extraction.ExtractionUpdateState.Companion.centerId
import com.ixrerex.core.extraction.ExtractionUpdateState.Companion.holdStill
import com.ixrerex.core.extraction.ExtractionUpdateState.Companion.moveCloser
import com.ixrerex.core.extraction.ExtractionUpdateState.Companion.tooClose
import com.ixrerex.core.models.AuthorizationModel
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import com.ixrerex.sdk.enums.IxrerexFallbackReason
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LivenessClientTest {
    /**
     * The same bytes become the session key and later decrypt a saved image, showing that files
     * are encrypted with that key.
     */
    private val key = ByteArray(16) { 3 }
    private val updates = mutableListOf<Int?>()
    private var result: LivenessResult? = null

    // Feeds 400x400 frames whose face (0: none) is as wide as given; the face finder reads the width
    // from the frame's single pixel.
    private fun capture(vararg faceWidths: Int) {
        val controller = Controller(RuntimeEnvironment.getApplication())
        controller.authorizationModel.sessionKey = AuthorizationModel.SessionKey(key)
        val client = LivenessPlugin().getExtractionClient(controller) { frame ->
            val width = frame.imageSource.getPixels()[0] and 0xFFFF
            FaceArea(if (width == 0) null else Rect(0, 0, width, width))
        }
        client.listener = object : ExtractionClient.Listener {
            override fun onUpdate(update: ExtractionUpdateInterface<*>) { updates.add(update.state) }
            override fun onResult(result: Any?) { this@LivenessClientTest.result = result as LivenessResult }
            override fun onError(error: Error) { throw AssertionError(error.toString()) }
            override fun onFallback(reason: IxrerexFallbackReason) { throw AssertionError(reason.toString()) }
        }
        client.start()
        faceWidths.forEachIndexed { i, width ->
            val image = ImageSource(1, 1, intArrayOf(0xFF000000.toInt() or width))
            client.feed(Frame(image, Frame.MetaData(i.toLong())), PreviewProperties(Size(400, 400), Size(1, 1)), Rect(0, 0, 1, 1))
        }
        // Runs what is queued on the main looper, so updates and the result handed over there are
        // in place before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun widths(images: List<ExtractedFrame>?) = images?.map { it.area.rect?.width() }

    @Test
    fun nearThenTransitionThenFarAreSavedWithTheSessionKey() {
        // Counts events first so that only those this capture adds are checked below.
        val events = Analytics.getEvents().size
        // No face, too near, too far, near twice, still near (move away), then far until done.
        capture(0, 360, 60, 240, 240, 240, 200, 150, 120, 120, 120)
        // There is one state per width: 0 gives centerId, 360 gives tooClose and 60 gives
        // moveCloser. The first two 240s give holdStill and the third gives tooClose. The five
        // frames from 200 down to 120 give holdStill.
        assertEquals(listOf(centerId, tooClose, moveCloser, holdStill, holdStill, tooClose) + List(5) { holdStill }, updates)
        assertEquals(listOf(240, 240), widths(result?.nearImages))
        assertEquals(listOf(200, 150, 120), widths(result?.transitionImages))
        // The first 120 is kept as transition; only the two that follow count as far.
        assertEquals(listOf(120, 120), widths(result?.farImages))
        val file = File(result!!.farImages.last().imageData.path!!).readBytes()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The file starts with the 12-byte GCM IV and the rest is ciphertext with a 128-bit tag,
        // so doFinal throws if the key or data do not match.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, file, 0, 12))
        assertTrue(cipher.doFinal(file, 12, file.size - 12).isNotEmpty())
        val analytics = Analytics.getEvents().drop(events).map { it.parameters }
        // One event per distance group, near before far.
        assertEquals(listOf("NEAR", "FAR"), analytics.map { it["distance"] })
        assertEquals(setOf("NO_FACE", "TOO_NEAR", "TOO_FAR", "HOLD_STILL"), (analytics[0]["extractionStates"] as Map<*, *>).keys)
    }

    @Test
    fun filesAreStillWrittenAfterAShutdown() {
        val client = LivenessExtractionClient(RuntimeEnvironment.getApplication(), ImageData::class.java, AuthorizationModel.SessionKey(key))
        for (i in 0 until 2) {
            val image = ImageSource(1, 1, intArrayOf(0xFF808080.toInt()))
            val data = client.extract(image, PreviewProperties(Size(400, 400), Size(1, 1)), Frame.MetaData(i.toLong()), Rect(0, 0, 1, 1))
            // Shutting down after each extract means the second extract runs on a client already
            // shut down, and its file must still exist.
            client.shutdown(true)
            assertTrue(File(data.path!!).exists())
        }
    }

    @Test
    fun farFirstThenMovesCloser() {
        // 130 wide is nearer the too-far width (80) than the too-near width (320).
        capture(130, 130, 120, 150, 170, 200, 240, 240)
        // 130 twice gives two far frames, 120 then prompts moveCloser, and 150 through 240 all
        // hold still; 150, 170 and 200 land in transition and the 240s in near.
        assertEquals(List(2) { holdStill } + moveCloser + List(5) { holdStill }, updates)
        assertEquals(listOf(130, 130), widths(result?.farImages))
        assertEquals(listOf(150, 170, 200), widths(result?.transitionImages))
        assertEquals(listOf(240, 240), widths(result?.nearImages))
    }
}
