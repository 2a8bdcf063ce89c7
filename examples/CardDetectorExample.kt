package examples

import com.ixrerex.core.environment.Environment
import com.ixrerex.core.extraction.linefinder.environment.LinefinderEnvironment
import ixrerex.linefinder.CardDetectorExtractor
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Does the SDK core's part for the card-detector files: extracts them into the linefinder
 * environment and prints the files that are there.
 */
@RunWith(RobolectricTestRunner::class)
class CardDetectorExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        CardDetectorExtractor.instance.extractCardDetectorFiles(context)
        // The folder is named after the environment class's simple name, inside the core's data
        // directory.
        val folder = File(Environment.getDataDirectory(context), LinefinderEnvironment::class.java.simpleName)
        // listFiles() is null when the folder does not exist, so this fails if nothing was
        // extracted. Sorting keeps the printed order the same on every run.
        folder.listFiles()!!.sorted().forEach { println("${it.path} (${it.length()} bytes):\n${it.readText()}") }
    }
}
