package com.jallelor.sdk.metrics

import com.jallelor.sdk.crypto.SampleStats

/**
 * Frames per second over the frames recorded since the last reset; frames may be recorded from
 * several threads at once.
 */
internal open class FpsMeter {
    private val frameTimes = ArrayDeque<Long>()
    private var average = 0.0
    private var minimum = 0.0
    private var maximum = 0.0

    val fpsMetricData get() = SampleStats(average, minimum, maximum, frameTimes.size)

    @Synchronized
    fun recordFrame() {
        frameTimes.addLast(System.nanoTime())
        // Keeps the latest 100 stamps, so the rates cover at most 99 intervals.
        if (frameTimes.size > 100) frameTimes.removeFirst()
    }

    @Synchronized
    fun updateMetrics() {
        // Each gap gives a rate: 33,333,333 ns gives 30 fps. A zero gap counts as 1 ns.
        val rates = frameTimes.zipWithNext { a, b -> 1e9 / maxOf(1L, b - a) }
        // With fewer than two frames, the earlier figures stay.
        if (rates.isEmpty()) return
        average = rates.average()
        minimum = rates.min()
        maximum = rates.max()
    }

    /** Starts a new window; the last figures stay readable until the next update. */
    @Synchronized
    fun reset() {
        frameTimes.clear()
    }
}
