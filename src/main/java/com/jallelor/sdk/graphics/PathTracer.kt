/*
 * Builds a closed loop path, 300 units wide and 400 tall and drawn clockwise from its top centre,
 * then scaled and moved by the current settings. It returns the point at a given fraction of that
 * loop's length. Call setPosition and setScale before the first getPointAtFraction call, because
 * the measure is built only once.
 */
package com.jallelor.sdk.graphics

import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF

class PathTracer {
    private var position = PointF(0f, 0f)
    private var scale = 1f
    /**
     * Built on first access from the path at that moment and kept afterwards, so later position or
     * scale changes do not reach it.
     */
    private val measureLazy = lazy(::buildMeasure)
    private val measure get() = measureLazy.value

    private fun buildMeasure(): PathMeasure {
        return PathMeasure(path, true) // measured as a closed loop
    }

    fun setPosition(x: Float, y: Float) {
        position.x = x
        position.y = y
    }

    val isAtOrigin get() = position.length() == 0f

    fun setScale(scale: Float) {
        this.scale = scale
    }

    val path
        get() = buildLoopPath(scale, position.x, position.y)

    fun getPointAtFraction(fraction: Float): FloatArray {
        val position = floatArrayOf(0f, 0f)
        // The fraction is turned into a distance along the loop, so 0 gives the start point and
        // 0.5 gives the point halfway along the loop.
        measure.getPosTan(measure.length * fraction, position, null)
        return position
    }

    private fun buildLoopPath(scale: Float, translateX: Float, translateY: Float): Path {
        return Path().apply {

            // Scale is applied before translation: with scale 2 and translation (10, 20), the
            // start point (150, 0) becomes (310, 20).
            fun x(xIn: Float) = translateX + (xIn * scale)
            fun y(yIn: Float) = translateY + (yIn * scale)

            moveTo(x(150f), y(0f))
            cubicTo(x(273.57f), y(0f), x(300f), y(83.12f), x(300f), y(190.4f))
            cubicTo(x(300f), y(295.52f), x(245.49f), y(400f), x(150f), y(400f))
            cubicTo(x(54.51f), y(400f), x(0f), y(297.68f), x(0f), y(190.4f))
            cubicTo(x(0f), y(83.12f), x(26.43f), y(0f), x(150f), y(0f))
        }
    }
}
