package com.ixrerex.core.overlay

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import com.ixrerex.core.MobileContext
import com.ixrerex.core.R
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import java.util.concurrent.atomic.AtomicInteger

/**
 * What an extraction client shows above the camera preview. The core calls [calculate] with the
 * surface and extraction area, hands on the client's updates ([update]) and draws it ([doDraw]).
 */
abstract class JVisionOverlay(val mobileContext: MobileContext) {

    /**
     * The colours that the context's theme sets for the SDK's style attributes, by attribute id.
     */
    protected val styleMap: Map<Int, Int> = HashMap<Int, Int>().apply {
        val attrs = intArrayOf(R.attr.ixrerex_scanOverlay)
        val values = mobileContext.obtainStyledAttributes(attrs)
        // Attributes that the theme leaves unset are left out, so a lookup gives null rather than
        // the 0 fallback.
        attrs.forEachIndexed { i, attr -> if (values.hasValue(i)) put(attr, values.getColor(i, 0)) }
        // The TypedArray must be recycled once it has been read.
        values.recycle()
    }

    /** Whether the overlay's coordinates are those of the centre-cropped preview. */
    var useCenterCrop = false

    /** Whether the preview is mirrored (front camera), so x must be flipped. */
    var mirrorOverlay = false

    /**
     * Atomic, so it can be set and read on different threads without locking.
     */
    val visibility = AtomicInteger(View.VISIBLE)

    var width = 0
        private set
    var height = 0
        private set

    open fun calculate(surfaceSize: Rect, extractionArea: Rect) {
        // The base class keeps only the surface size; extractionArea is for subclasses. An
        // override must call super to keep width and height.
        width = surfaceSize.width()
        height = surfaceSize.height()
    }

    open fun doDraw(canvas: Canvas) {}

    abstract fun update(extractionUpdate: ExtractionUpdateInterface<*>?)
}
