package ixrerex.docclassifier

/**
 * Frame rates (frames per second) sampled while extracting: their average, minimum and maximum.
 */
data class FramePerformance(
    val average: Double = 0.0,
    val min: Long = 0L,
    val max: Long = 0L
)
