/*
 * Scores frames for sharpness and watches exposure data to ask for a camera reconfiguration.
 * processFrame turns each bitmap into integer luma and sums the absolute differences between
 * horizontal and vertical neighbours. It averages that sum and scales it to 0..1, then keeps the
 * bitmap and its result for getBitmap, getStatus and getQuality. updateLighting asks the
 * RefreshCallback whether a refresh is needed and calls onNewAction only when the answer changes
 * from no to yes.
 */
package com.jallelor.sdk.processing

import android.content.Context
import android.graphics.Bitmap
import com.jallelor.sdk.callbacks.RefreshCallback
import com.jallelor.sdk.cameray.CameraConfig
import com.jallelor.sdk.capture.ExifData
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.frame.FrameResult
import kotlin.math.abs

/**
 * Measures each frame's sharpness (mean gradient of the luminance), keeps the latest
 * frame, and asks for a new camera configuration when the exposure runs too long.
 */
class DefaultCameraDelegate(
    context: Context,
    cameraConfig: CameraConfig,
    sessionConfig: ClaimResponse.SessionConfig?,
    private val listener: CameraDelegate.Listener,
    private val refreshCallback: RefreshCallback
) : CameraDelegate {
    private var bitmap: Bitmap? = null
    private var result: FrameResult? = null
    private var refreshing = false

    override fun updateLighting(value: ExifData) {
        val refresh = refreshCallback.needsRefresh(value)
        // A run of readings that need a refresh gives a single onNewAction. Another can fire only
        // after a reading that needs none.
        if (refresh && !refreshing) listener.onNewAction()
        refreshing = refresh
    }

    override fun updatePosition(value: Float) {}

    override fun updateQuality(value: Boolean) {}

    override fun getBitmap(): Bitmap? = bitmap

    override fun processFrame(bitmap: Bitmap, feature: FaceFeature?): FrameResult {
        try {
            val w = bitmap.width
            val h = bitmap.height
            val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
            // The integer weights 299, 587 and 114 per mille give luma from 0 to 255. For example,
            // pure red 0xFFFF0000 gives 255*299/1000 = 76.
            val luma = IntArray(w * h) {
                val c = pixels[it]
                (((c shr 16) and 0xff) * 299 + ((c shr 8) and 0xff) * 587 + (c and 0xff) * 114) / 1000
            }
            var edges = 0L
            // The loops stop one short on each axis, so i+1 and i+w stay inside the row and the
            // array. The last row and column are read only as neighbours.
            for (y in 0 until h - 1) for (x in 0 until w - 1) {
                val i = y * w + x
                edges += abs(luma[i + 1] - luma[i]) + abs(luma[i + w] - luma[i])
            }
            // The sum is averaged over the 2(w-1)(h-1) pairs, divided by 64 and capped at 1. For a
            // 3x3 frame with edges = 256, that is 256/8/64 = 0.5. maxOf keeps a 1-pixel-wide or
            // 1-pixel-tall frame from dividing by zero.
            val quality = (edges.toDouble() / maxOf(1, 2 * (w - 1) * (h - 1)) / 64.0).coerceAtMost(1.0)
            this.bitmap = bitmap
            return FrameResult(quality, feature != null).also { result = it }
        } catch (e: RuntimeException) {
            throw FrameProcessingException("Frame could not be processed", e)
        }
    }

    override fun getStatus(): String? = result?.status

    override fun getQuality(): Double? = result?.quality
}
