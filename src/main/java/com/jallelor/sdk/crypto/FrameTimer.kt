/*
 * Every method locks the instance, so adds and reads from different threads are serialized.
 */
package com.jallelor.sdk.crypto

/** Statistics over the last [windowSize] samples. */
internal class FrameTimer(private val windowSize: Int) {
    private val samples = ArrayDeque<Double>()

    @Synchronized
    fun addSample(sample: Double) {
        samples.addLast(sample)
        // Keeps at most windowSize samples by dropping the oldest. With windowSize 3, adding 1, 2,
        // 3 and 4 leaves 2, 3, 4.
        if (samples.size > windowSize) samples.removeFirst()
    }

    @Synchronized fun sampleCount(): Int = samples.size
    /**
     * An empty window gives 0.0 here, and also from minimum and maximum.
     */
    @Synchronized fun average(): Double = if (samples.isEmpty()) 0.0 else samples.average()
    @Synchronized fun minimum(): Double = samples.minOrNull() ?: 0.0
    @Synchronized fun maximum(): Double = samples.maxOrNull() ?: 0.0
}
