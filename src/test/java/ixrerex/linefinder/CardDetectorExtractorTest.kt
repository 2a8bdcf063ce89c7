package ixrerex.linefinder

import com.ixrerex.core.environment.Environment
import com.ixrerex.core.extraction.linefinder.environment.LinefinderEnvironment
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CardDetectorExtractorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val folder = File(Environment.getDataDirectory(context), "LinefinderEnvironment")

    private fun asset(name: String) = context.assets.open("card_detector/$name").use { String(it.readBytes()) }

    @Test
    fun extractsBothConfigFilesAndReplacesOneWhoseHashDiffers() {
        folder.mkdirs()
        File(folder, "fast_findcard_config.xml").writeText("stale")
        CardDetectorExtractor.instance.extractCardDetectorFiles(context)
        assertEquals(asset("fast_findcard_config"), File(folder, "fast_findcard_config.xml").readText())
        assertEquals(asset("card_detection_engine"), File(folder, "card_detection_engine.xml").readText())
    }

    @Test
    fun keepsAFileWhoseHashMatches() {
        val sha256 = MessageDigest.getInstance("SHA-256").digest("kept".toByteArray()).joinToString("") { "%02x".format(it) }
        File(folder.apply { mkdirs() }, "fast_findcard_config.xml").writeText("kept")
        val file = Environment.extractFile(context, LinefinderEnvironment::class.java, "card_detector/fast_findcard_config", sha256, ".xml")
        assertEquals("kept", file.readText())
    }
}
