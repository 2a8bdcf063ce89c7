/*
 * Checks three helpers: the tolerance test on two doubles, a JSON-to-Struct round trip for a list
 * of mixed kinds, and the orbit animator's end callback on Robolectric's paused main looper.
 */
package com.jallelor.sdk.crypto

import android.os.Looper
import com.jallelor.sdk.errors.JsonProtoConverter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun toleranceIsMeasuredEitherWay() {
        assertFalse(isWithinTolerance(1.0, 10.0, 0.5))
        // 10.0 and 9.8 differ by 0.2, within 0.5, with the larger value passed first.
        assertTrue(isWithinTolerance(10.0, 9.8, 0.5))
    }

    @Test
    fun aListOfMixedKindsKeepsEachEntrysKind() {
        val list = JsonProtoConverter.structToJson(JsonProtoConverter.jsonToStruct("""{"list":[null,2,"a"]}""")).getJSONArray("list")
        assertTrue(list.isNull(0))
        // Struct numbers are doubles, so 2 comes back as 2.0.
        assertEquals(2.0, list.getDouble(1), 0.0)
        assertEquals("a", list.getString(2))
    }

    @Test
    fun theOrbitAnimatorReportsItsEnd() {
        var ended = false
        AnimatorFactory.createOrbitAnimator(10f, 100, {}) { ended = true }.start()
        // Moves the paused main looper one second on so the animator can run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(ended)
    }
}
