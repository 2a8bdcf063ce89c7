/*
 * Draws the detected document outline over the camera preview as a closed four-point path. update
 * takes the corner points and a CornerState id from an extraction update. It chooses the solid
 * paint for the detected id and the dashed paint for the not-detected id. calculate sets the
 * stroke widths from dp values each time the surface is measured, and doDraw then draws the path.
 * update stores points, and drawCorners draws them, only while verbose logging is enabled, so at
 * other log levels the outline never appears.
 */
package ixrerex.docclassifier

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.view.View
import com.ixrerex.commons.log.Log
import com.ixrerex.commons.utils.DrawingUtil
import com.ixrerex.commons.utils.ScreenUtil
import com.ixrerex.core.MobileContext
import com.ixrerex.core.R
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.overlay.JVisionOverlay

internal class CornerOverlay(context: MobileContext) : JVisionOverlay(context) {

    private var corners: List<PointF> = emptyList()
    private val solidPaint: Paint
    private val dashedPaint: Paint
    /**
     * Starts as the solid paint and is switched only by update. A state other than the two
     * CornerState ids leaves it unchanged.
     */
    private var currentPaint: Paint

    init {
        // Prepare paint with some defaults. Stroke settings are applied in calculate() method.
        solidPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeJoin = Paint.Join.MITER
            color = styleMap[R.attr.ixrerex_scanOverlay] ?: Color.WHITE
            style = Paint.Style.STROKE
        }

        dashedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeJoin = Paint.Join.MITER
            color = styleMap[R.attr.ixrerex_scanOverlay] ?: Color.WHITE
            style = Paint.Style.STROKE
        }

        currentPaint = solidPaint
        useCenterCrop = true
    }

    fun drawCorners(canvas: Canvas) {
        if (Log.isLogEnabledForLevel(Log.LogLevel.VERBOSE)) {
            // Mirroring draws copies, so the stored points stay as they were updated.
            val points = if (mirrorOverlay) corners.map { p -> PointF(width - p.x, p.y) } else corners

            // Visits points 0, 1, 2, 3 and returns to point 0 to close the shape, so the list must
            // hold at least four points in outline order.
            DrawingUtil.drawPath(
                canvas,
                currentPaint,
                points[0], points[1], points[2], points[3], points[0]
            )
        }
    }

    override fun calculate(surfaceSize: Rect, extractionArea: Rect) {
        super.calculate(surfaceSize, extractionArea)

        solidPaint.apply {
            // The solid stroke is 6 dp and the dashed stroke is 2 dp, converted to pixels here
            // because the density is known only through mobileContext.
            strokeWidth = ScreenUtil.dpToPx(mobileContext, 6).toFloat()
            strokeMiter = strokeWidth
        }

        dashedPaint.apply {
            strokeWidth = ScreenUtil.dpToPx(mobileContext, 2).toFloat()
            strokeMiter = strokeWidth
            // The dashes are 10 px drawn and 5 px skipped, repeated, starting at phase 0.
            pathEffect = DashPathEffect(floatArrayOf(10f, 5f, 10f, 5f), 0f)
        }
    }

    override fun doDraw(canvas: Canvas) {
        super.doDraw(canvas)

        // The base class still draws before this check, so hiding the overlay suppresses only the
        // corner outline.
        if (visibility.get() != View.VISIBLE) return

        if (corners.isEmpty()) {
            Log.v("No corners detected")
            return
        } else {
            Log.v("Corners detected")
            drawCorners(canvas)
        }
    }

    override fun update(extractionUpdate: ExtractionUpdateInterface<*>?) {
        if (Log.isLogEnabledForLevel(Log.LogLevel.VERBOSE)) {
            @Suppress("UNCHECKED_CAST")
            corners = extractionUpdate?.data as? List<PointF> ?: emptyList()

            val updateState: Int? = extractionUpdate?.state

            when (updateState) {
                CornerState.getDetectedState() -> currentPaint = solidPaint
                CornerState.getNotDetectedState() -> currentPaint = dashedPaint
            }
        }
    }
}
