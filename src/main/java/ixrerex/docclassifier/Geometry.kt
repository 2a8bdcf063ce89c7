/*
 * Small PointF and Rect helpers. distance is Euclidean, so (0,0) to (3,4) gives 5.
 */
package ixrerex.docclassifier

import android.graphics.PointF
import android.graphics.Rect
import kotlin.math.pow
import kotlin.math.sqrt

fun createEmptyRect() = Rect(0, 0, 0, 0)

fun PointF.distance(point: PointF): Float = sqrt((point.x - x).pow(2) + (point.y - y).pow(2))

fun PointF.copyPoint(): PointF = PointF(x, y)
