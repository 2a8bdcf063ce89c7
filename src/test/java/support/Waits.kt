package support

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, and fails the test when it does not within [timeoutMs]. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Checked after the condition, so a condition that already holds never times out.
        check(System.currentTimeMillis() < end) { "timed out after $timeoutMs ms" }
        // Gives worker threads time to post before the next idle.
        Thread.sleep(10)
    }
}
