package com.jallelor.sdk.impl.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Size
import android.view.View
import androidx.annotation.ColorInt
import com.jallelor.sdk.contract.FrameAnalyzer

/**
 * The scan view: face frame, progress ring, the LIVENESS blur and the GENUINE_PRESENCE_ASSURANCE
 * ready state.
 */
class ScanView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * One stroke paint is shared by the face oval and the progress arc. showProgress sets its
     * colour.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 8f }
    private val faceFrame = RectF()
    var progress = 0f
        private set
    /**
     * 1 gives the full dim. onDraw uses alpha blur * 96, so 1 gives 96 of 255 and 0 is
     * transparent.
     */
    private var blur = 1f
    var onReady: (() -> Unit)? = null

    fun showProgress(progress: Float, durationMillis: Long, @ColorInt color: Int) {
        this.progress = progress
        paint.color = color
        invalidate()
    }

    /** The server's progress through the capture, in percent. */
    fun showScanProgress(percent: Int) {
        // For example, 50 gives 0.5, a half ring.
        progress = percent / 100f
        invalidate()
    }

    fun showReady() {
        // The callback runs before the redraw. ScanController sets it in start.
        onReady?.invoke()
        invalidate()
    }

    /** The face rect, in the analysed copy of a frame of the given size and rotation, scaled to this view. */
    fun updateFaceFrame(rect: Rect, size: Size, rotation: Int) {
        // At 90° or 270° the analysed frame's width and height are swapped.
        val turned = rotation % 180 != 0
        // For example, a 640×480 frame at 90° is 480 / FRAME_SCALE wide in the analysed copy.
        val w = (if (turned) size.height else size.width).toFloat() / FrameAnalyzer.FRAME_SCALE
        val h = (if (turned) size.width else size.height).toFloat() / FrameAnalyzer.FRAME_SCALE
        faceFrame.set(rect.left * width / w, rect.top * height / h, rect.right * width / w, rect.bottom * height / h)
        // postInvalidate lets this be called off the main thread.
        postInvalidate()
    }

    fun setInnerBlurProgress(blur: Float) {
        this.blur = blur
        invalidate()
    }

    fun reset() {
        progress = 0f
        blur = 1f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.argb((blur * 96).toInt(), 0, 0, 0))
        canvas.drawOval(faceFrame, paint)
        // The arc starts at the top (-90°) and sweeps clockwise through 360 * progress degrees.
        // The 8 px inset keeps the 8 px stroke inside the view.
        canvas.drawArc(8f, 8f, width - 8f, height - 8f, -90f, 360f * progress, false, paint)
    }
}

/**
 * The full-screen colour of the flash sequence.
 */
class ConfigView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    fun showProgress(durationMillis: Long, @ColorInt color: Int) {
        // Stops any fade still running, so a new colour always starts from transparent.
        animate().cancel()
        alpha = 0f
        setBackgroundColor(color)
        // Fades in over half the given time: 400 ms gives 200 ms.
        animate().alpha(1f).setDuration(durationMillis / 2).start()
    }
}

/**
 * The hint overlay: a text on a coloured band, with a progress bar.
 */
class OverlayView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 48f; textAlign = Paint.Align.CENTER }
    var text: String? = null
        private set
    private var color = Color.DKGRAY
    private var progress = 0f

    fun showText(text: String?) {
        this.text = text
    }

    fun showColor(@ColorInt color: Int) {
        this.color = color
    }

    fun showProgress(progress: Float) {
        this.progress = progress
    }

    fun showAlpha(alpha: Float) {
        this.alpha = alpha
    }

    /**
     * The setters above only store their values. Call this to draw them.
     */
    fun refresh() = invalidate()

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(color)
        paint.color = Color.WHITE
        // The bar is 12 px high along the bottom, and its width is width * progress.
        canvas.drawRect(0f, height - 12f, width * progress, height.toFloat(), paint)
        text?.let { canvas.drawText(it, width / 2f, height / 2f, paint) }
    }
}

/**
 * Where the camera preview is drawn; keeps the shape of the camera's frames.
 */
class PreviewView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var previewSize: Size? = null

    fun setPreviewSize(size: Size) {
        previewSize = size
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val size = previewSize
        // Measures normally until a size with a non-zero width is known. For example, 640×480 at a
        // 1080 px width gives 1080 * 640 / 480 = 1440 px of height.
        if (size == null || size.width == 0) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Frames are landscape from the sensor and shown upright, so height / width is turned.
        setMeasuredDimension(width, width * maxOf(size.width, size.height) / minOf(size.width, size.height))
    }
}
