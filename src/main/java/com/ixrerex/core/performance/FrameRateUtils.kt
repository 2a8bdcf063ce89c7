package com.ixrerex.core.performance

object FrameRateUtils {

    /**
     * Frames per [unitInNs] from the times between consecutive frames; 0 for an empty sample.
     */
    fun getFrameRateFromSample(frameTimingsInNs: List<Long>, unitInNs: Long): Long {
        val average = frameTimingsInNs.average()
        // Example: an average of 250,000,000 ns with a unit of 1,000,000,000 ns gives 4.
        return if (frameTimingsInNs.isEmpty() || average <= 0) 0L else (unitInNs / average).toLong()
    }

    /**
     * A rate equal to the threshold passes.
     */
    fun checkThresholdForFrameRate(frameRate: Long, threshold: Long): Boolean = frameRate >= threshold
}
