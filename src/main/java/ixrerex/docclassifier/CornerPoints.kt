/*
 * Holds four document corners and derives from them side lengths, shape checks and alignment
 * against a scan area. The four leg lengths are computed once at construction, and isRectangular,
 * isSquareish and checkAlignment all read those cached values. getPoints returns copies, so
 * callers cannot change the held points through it.
 */
package ixrerex.docclassifier

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.pow

data class CornerPoints(
    val tL: PointF = PointF(0f, 0f), // top left
    val tR: PointF = PointF(0f, 0f), // top right
    val bR: PointF = PointF(0f, 0f), // bottom right
    val bL: PointF = PointF(0f, 0f)  // bottom left
) {
    /**
     * For tL(0,0) and bL(0,3), the left leg is 3.
     */
    val leftLegLength = tL.distance(bL)
    val topLegLength = tL.distance(tR)
    val rightLegLength = tR.distance(bR)
    val bottomLegLength = bL.distance(bR)

    fun averageDistanceTo(other: CornerPoints) = pointDistances(other).average().toFloat()

    /**
     * The order here is tL, tR, bL, bR, which differs from the order getPoints uses.
     */
    fun pointDistances(other: CornerPoints) = listOf(
        tL.distance(other.tL),
        tR.distance(other.tR),
        bL.distance(other.bL),
        bR.distance(other.bR)
    )

    fun isRectangular(): Boolean {
        // Each corner angle comes from its two legs and the diagonal opposite it, and delta is
        // what remains of 360 degrees. A 100x50 rectangle gives 90 for each angle and passes. If
        // two adjacent points coincide, the division is 0/0, the result is NaN, every comparison
        // fails, and the method returns false.
        val alpha = computeAngle(leftLegLength, topLegLength, bL.distance(tR))
        val beta = computeAngle(topLegLength, rightLegLength, tL.distance(bR))
        val gamma = computeAngle(rightLegLength, bottomLegLength, tR.distance(bL))
        val delta = 360 - alpha - beta - gamma

        val angles = listOf(alpha, beta, gamma, delta)
        return angles.all { it > 86 && it < 94 }
    }

    fun getPoints() = listOf(tL.copyPoint(), tR.copyPoint(), bR.copyPoint(), bL.copyPoint())

    fun checkAlignment(isPortrait: Boolean,
                       extractionRect: Rect,
                       marginPercentHorizontal: Float,
                       marginPercentVertical: Float
    ): Int {
        // Add a margin to the corner points before comparing them with the scan area.
        val horizontalMargin = topLegLength * (marginPercentHorizontal / 2)
        // Each side gets half the percentage. With marginPercentHorizontal 0.1 and a top leg of
        // 200, the margin is 10 on the left and 10 on the right.
        val verticalMargin = leftLegLength * (marginPercentVertical / 2)

        val outerRect = getBoundingRect(horizontalMargin, verticalMargin)
        if (!extractionRect.contains(outerRect))
            return 1

        // The top leg plus the full margin must fall between 65% and 100% of the extraction width
        // in portrait, or of its height otherwise. With a width of 1000 and a margin of 0.1, a top
        // leg of 500 gives 550 and returns -1, while 700 gives 770 and returns 0.
        val idealTopLegLength = topLegLength * (1 + marginPercentHorizontal)
        val extractionLength = if (isPortrait) extractionRect.width().toDouble() else extractionRect.height().toDouble()
        val idealRange = 0.65f * extractionLength..extractionLength
        return when {
            idealTopLegLength in idealRange -> 0
            idealTopLegLength < idealRange.start -> -1
            else -> 1
        }
    }

    fun isSquareish(): Boolean {
        // Opposite sides must differ by less than 10% of their mean. Legs of 100 and 108 have a
        // mean of 104 and a limit of 10.4, so they pass.
        val leftRightEm = (leftLegLength + rightLegLength) / 2f
        val leftRightDeltaWithinScanLimit =
            abs(leftLegLength - rightLegLength) < leftRightEm * 0.1

        val topBottomEm = (topLegLength + bottomLegLength) / 2f
        val topBottomDeltaWithinScanLimit =
            abs(topLegLength - bottomLegLength) < topBottomEm * 0.1

        return leftRightDeltaWithinScanLimit && topBottomDeltaWithinScanLimit
    }

    fun getBoundingRect(horizontalMargin: Float, verticalMargin: Float): Rect {
        val xN = listOf(tL.x, bL.x, tR.x, bR.x)
        val yN = listOf(tL.y, tR.y, bR.y, bL.y)
        val outerRect = RectF(
            xN.min() - horizontalMargin,
            yN.min() - verticalMargin,
            xN.max() + horizontalMargin,
            yN.max() + verticalMargin)
        // roundOut grows the box to whole pixels that enclose it, so fractional corners never
        // shrink the rectangle.
        return Rect().also { outerRect.roundOut(it) }
    }

    // Law of cosines: angle between sides a and b, opposite to side c, in degrees.
    fun computeAngle(a: Float, b: Float, c: Float): Double {
        val theta = acos(
            (a.toDouble().pow(2) + b.toDouble().pow(2) - c.toDouble().pow(2)) / (2 * a.toDouble() * b.toDouble())
        )
        return Math.toDegrees(theta)
    }

    companion object

    fun isEmpty(): Boolean {
        // All four points at the origin, which is the default construction, count as empty.
        return getPoints().all { corner -> corner.x == 0f && corner.y == 0f }
    }
}
