/*
 * Runs card-detector file extraction in a Robolectric app and checks that both XML files in the
 * LinefinderEnvironment data folder then hold the same text as their packaged assets.
 */
package ixrerex.linefinder

import com.ixrerex.core.environment.Environment
import java.io.File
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
        // Plants a file with other content, so extraction must overwrite an existing file, while
        // card_detection_engine.xml is not written beforehand.
        File(folder, "fast_findcard_config.xml").writeText("stale")
        CardDetectorExtractor.instance.extractCardDetectorFiles(context)
        assertEquals(asset("fast_findcard_config"), File(folder, "fast_findcard_config.xml").readText())
        assertEquals(asset("card_detection_engine"), File(folder, "card_detection_engine.xml").readText())
    }
}
