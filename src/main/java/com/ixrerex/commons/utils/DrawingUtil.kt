/*
 * Draws open polylines through given points on a canvas.
 */
package com.ixrerex.commons.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF

object DrawingUtil {

    /**
     * Draws the lines joining [points] in order.
     */
    @JvmStatic
    fun drawPath(canvas: Canvas, paint: Paint, vararg points: PointF) {
        // With no points nothing is drawn; a single point gives a path with only a moveTo.
        if (points.isEmpty()) return
        val path = Path().apply {
            moveTo(points[0].x, points[0].y)
            // The last point is not joined back to the first.
            for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
        }
        canvas.drawPath(path, paint)
    }
}
