/*
 * Sorts face ROI widths against thresholds derived from the preview width to steer a near/far
 * capture sequence. setFirstDistanceFrom picks the starting distance by whichever threshold is
 * closer. Once the frames of the first group are stored with setNearImages or setFarImages, the
 * bound for the other group and a per-image transition step are derived from minNearFarRatio.
 * isNear, isFar and isAtTransition then test widths against ranges that depend on firstDistance.
 * They return false while a needed value is still null.
 */
package ixrerex.liveness

import com.ixrerex.commons.camera.Size
import com.ixrerex.commons.log.Log
import kotlin.math.abs

internal class LivenessDistanceCalculator(
    val previewSize: Size,
    val minNearFarRatio: Double,
    val tooNearThreshold: Double,
    val tooFarThreshold: Double,
    val requiredTransitionImagesCount: Int,
) {
    /**
     * Thresholds are fractions of the preview width: 0.6 and 0.3 on a 1000-px preview give 600 and
     * 300.
     */
    private val tooNearWidth = (tooNearThreshold * previewSize.width).toInt()
    private val tooFarWidth = (tooFarThreshold * previewSize.width).toInt()

    var nearImages: List<ExtractedFrame>? = null
        private set
    var farImages: List<ExtractedFrame>? = null
        private set

    var firstDistance: DistanceType? = null
    var minNearWidth: Int? = null
    var maxFarWidth: Int? = null
    var nearToFarWidth: Int? = null
    var transitionStep: Int? = null

    /**
     * Starting NEAR, the range is fixed. Starting FAR, its lower bound is the widest stored far
     * frame times the ratio, and the result is false until far images exist.
     */
    fun isNear(roiWidth: Int): Boolean = when (firstDistance) {
        DistanceType.NEAR -> {
            val nearDistanceRange = (tooFarWidth * minNearFarRatio).toInt() until tooNearWidth
            Log.d(TAG, "Checking if ROI $roiWidth is Near ($nearDistanceRange)")
            roiWidth in nearDistanceRange
        }

        DistanceType.FAR -> {
            val nearDistanceRange =
                ((findMaxFarWidth() ?: return false) * minNearFarRatio).toInt() until tooNearWidth

            Log.d(TAG, "Checking if ROI $roiWidth is Near ($nearDistanceRange)")
            roiWidth in nearDistanceRange
        }

        else -> {
            Log.d(
                TAG, "First distance is set to $firstDistance, should be set before " +
                        "checking is the given ROI near or not"
            )
            false
        }
    }

    /**
     * Frames without a rect count as Int.MAX_VALUE, so they never win the minimum. A missing or
     * empty list gives null.
     */
    fun findMinNearWidth(): Int? {
        return nearImages
            ?.takeUnless { it.isEmpty() }
            ?.minOf { it.area.rect?.width() ?: Int.MAX_VALUE }
    }

    fun getNextDistance() = when (firstDistance) {
        DistanceType.NEAR -> DistanceType.FAR
        DistanceType.FAR -> DistanceType.NEAR
        else -> null
    }

    /**
     * Ties go to NEAR. With 600/300, a width of 450 picks NEAR and 440 picks FAR.
     */
    fun setFirstDistanceFrom(roiWidth: Int) {
        val toNearDelta = abs(tooNearWidth - roiWidth)
        val toFarDelta = abs(tooFarWidth - roiWidth)

        if (toFarDelta < toNearDelta) {
            Log.i(TAG, "First distance is set to FAR")
            firstDistance = DistanceType.FAR
        } else {
            Log.i(TAG, "First distance is set to NEAR")
            firstDistance = DistanceType.NEAR
        }
    }

    fun isFar(roiWidth: Int): Boolean = when (firstDistance) {
        DistanceType.NEAR -> {
            // Starting NEAR, far widths must lie below the narrowest near frame divided by the
            // ratio. The result is false until near images exist.
            val farDistanceRange = tooFarWidth until ((findMinNearWidth()
                ?: return false) / minNearFarRatio).toInt()

            Log.d(TAG, "Checking if ROI $roiWidth is far ($farDistanceRange)")
            roiWidth in farDistanceRange
        }

        DistanceType.FAR -> {
            val farDistanceRange = tooFarWidth until (tooNearWidth / minNearFarRatio).toInt()

            Log.d(TAG, "Checking if ROI $roiWidth is far ($farDistanceRange)")
            roiWidth in farDistanceRange
        }

        else -> {
            Log.d(
                TAG, "First distance is set to $firstDistance, should be set before " +
                        "checking is the given ROI far or not"
            )
            false
        }
    }

    fun isBelowTooFarWidth(roiWidth: Int) = tooFarWidth > roiWidth

    fun isAboveTooNearWidth(roiWidth: Int) = tooNearWidth < roiWidth

    /**
     * With ratio 1.5 and a narrowest near frame of 300: nearToFarWidth = 300 - 200 = 100 and
     * maxFarWidth = 200. With 4 required images the step is 25, truncated by integer division.
     */
    fun setNearImages(nearImages: List<ExtractedFrame>) {
        this.nearImages = nearImages
        minNearWidth = findMinNearWidth()
        minNearWidth?.also {
            nearToFarWidth = (it - it / minNearFarRatio).toInt()
            transitionStep = (nearToFarWidth ?: 0) / requiredTransitionImagesCount
        }
        nearToFarWidth?.also {
            maxFarWidth = minNearWidth?.let { nearWidth -> nearWidth - it }
        }

        Log.d(
            TAG,
            "Setting near images of ${nearImages.size}, minNearWidth=$minNearWidth, " +
                    "nearToFarWidth=$nearToFarWidth, transitionStep=$transitionStep, " +
                    "maxFarWidth=$maxFarWidth"
        )
    }

    fun findMaxFarWidth(): Int? {
        return farImages
            ?.takeUnless { it.isEmpty() }
            ?.maxOf { it.area.rect?.width() ?: 0 }
    }

    /**
     * The mirror case, with ratio 1.5 and a widest far frame of 200: nearToFarWidth = 300 - 200 =
     * 100 and minNearWidth = 300. Frames without a rect count as 0.
     */
    fun setFarImages(farImages: List<ExtractedFrame>) {
        this.farImages = farImages
        maxFarWidth = findMaxFarWidth()
        maxFarWidth?.also {
            nearToFarWidth = (it * minNearFarRatio - it).toInt()
            transitionStep = (nearToFarWidth ?: 0) / requiredTransitionImagesCount
        }
        nearToFarWidth?.also {
            minNearWidth = maxFarWidth?.let { farWidth -> farWidth + it }
        }

        Log.d(
            TAG,
            "Setting far images of ${farImages.size}, minNearWidth=$minNearWidth, " +
                    "nearToFarWidth=$nearToFarWidth, transitionStep=$transitionStep, " +
                    "maxFarWidth=$maxFarWidth"
        )
    }

    /**
     * The target width moves one step away from the first group's bound for each captured
     * transition image. Starting NEAR with 300 and step 25, after 2 images the ROI must be under
     * 250 but not below tooFarWidth. Starting FAR, the target grows instead, capped by
     * tooNearWidth.
     */
    fun isAtTransition(roiWidth: Int, transitionImageCount: Int): Boolean {
        val step = transitionStep ?: return false
        return when (firstDistance) {
            DistanceType.NEAR -> {
                val transitionWidth = ((minNearWidth
                    ?: return false) - transitionImageCount * step)
                Log.d(TAG, "Transition width is $transitionWidth, current ROI width is $roiWidth")
                transitionWidth > roiWidth && !isBelowTooFarWidth(roiWidth)
            }

            DistanceType.FAR -> {
                val transitionWidth = ((maxFarWidth
                    ?: return false) + transitionImageCount * step)

                Log.d(TAG, "Transition width is $transitionWidth, current ROI width is $roiWidth")
                transitionWidth < roiWidth && !isAboveTooNearWidth(roiWidth)
            }

            else -> {
                Log.d(TAG, "First distance is not set, cannot determine if is at transition distance")
                false
            }
        }
    }

    private companion object {
        const val TAG = "LivenessDistanceCalculator"
    }
}
