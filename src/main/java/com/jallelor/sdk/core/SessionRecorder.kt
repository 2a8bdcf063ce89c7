package com.jallelor.sdk.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.capture.CameraFrame
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.detection.FacePath
import com.jallelor.sdk.face.model.FaceFeature

/**
 * Records a LIVENESS capture: each frame whose face fills the crop well enough is a face frame,
 * until the claim's number of face frames is reached.
 */
class SessionRecorder(
    context: Context,
    cameraInfo: CameraInfo,
    cameraPreviewSize: Size,
    private var displaySize: Size,
    private val sessionConfig: ClaimResponse.SessionConfig,
    private val callbacks: Callbacks,
    relativeOrientation: Orientation
) {
    interface Callbacks {
        fun onProgress(progress: Double, elapsedSeconds: Double)
        fun onFaceFrame(frame: CameraFrame, complete: Boolean, faceProportionalRectF: RectF)
        fun onCropRect(cropRect: Rect, cropRectFNormalised: RectF)
        fun onBounds(faceRect: Rect, cropRect: Rect, outerRect: Rect, innerRect: Rect)
        fun onError(exception: Exception)
    }

    private val startNanos = System.nanoTime()
    /**
     * Never exceeds frameCount, because COMPLETE_PATH is returned before counting once that number
     * is reached.
     */
    private var faceFrames = 0
    private var lastCrop: Rect? = null
    /**
     * Volatile so a stop from another thread is seen by the next processFrame.
     */
    @Volatile private var stopped = false

    /** The number of face frames the capture records. */
    fun getFrameIndex() = sessionConfig.frameCount

    fun setPreviewSize(size: Size) {
        // The new shape takes effect at the next frame's crop, which then fires onCropRect.
        displaySize = size
    }

    fun stop() {
        stopped = true
    }

    /**
     * Classifies the frame by the size of its face against the crop, or null once stopped or on
     * an error (reported to the callbacks).
     */
    fun processFrame(frame: CameraFrame, bitmap: Bitmap, feature: FaceFeature?, roi: Rect): FacePath? {
        // After stop, no callbacks run and every frame gets null.
        if (stopped) return null
        return try {
            val crop = cropRect(roi)
            // Rects compare by value, so onCropRect fires only when the crop really changes, as
            // after setPreviewSize or a new roi.
            if (crop != lastCrop) {
                lastCrop = crop
                callbacks.onCropRect(crop, normalise(RectF(crop), roi))
            }
            // A frame with no face is not counted, and onBounds is not called.
            if (feature == null) return FacePath.NO_FACE_PATH
            val face = Rect().also { feature.bounds.round(it) }
            // Grows the crop by 10% of its size on each side, so a 600-px-wide crop gives a 720-px
            // outer rect.
            val outer = Rect(crop).apply { inset((-crop.width() * 0.1f).toInt(), (-crop.height() * 0.1f).toInt()) }
            // Shrinks the crop to MIN_FILL of its size; for a 600-px crop that is 180 px, the
            // narrowest accepted face.
            val inner = Rect(crop).apply { inset((crop.width() * (1 - MIN_FILL) / 2).toInt(), (crop.height() * (1 - MIN_FILL) / 2).toInt()) }
            callbacks.onBounds(face, crop, outer, inner)
            // Only width counts: a 240-px face in a 600-px crop fills 0.4, inside the 0.3 to 0.85
            // range.
            val fill = face.width().toFloat() / crop.width()
            when {
                fill < MIN_FILL -> FacePath.TOO_FAR_PATH
                fill > MAX_FILL -> FacePath.TOO_CLOSE_PATH
                // Once enough frames are counted, further in-range frames return COMPLETE_PATH
                // with no callbacks.
                faceFrames >= getFrameIndex() -> FacePath.COMPLETE_PATH
                else -> {
                    faceFrames++
                    val complete = faceFrames >= getFrameIndex()
                    // The face is normalised against roi, not against the crop.
                    callbacks.onFaceFrame(frame, complete, normalise(feature.bounds, roi))
                    // Progress is the fraction done, 3 of 10 gives 0.3; elapsed seconds run from
                    // construction.
                    callbacks.onProgress(faceFrames.toDouble() / getFrameIndex(), (System.nanoTime() - startNanos) / 1e9)
                    if (complete) FacePath.COMPLETE_PATH else FacePath.FACE_PATH
                }
            }
        } catch (e: Exception) {
            // Any failure, including one thrown by a callback, goes to onError and yields null.
            callbacks.onError(e)
            null
        }
    }

    /** The largest centred part of the frame with the shape of the display. */
    private fun cropRect(roi: Rect): Rect {
        // A 1080x1920 display (0.5625) in a 1280x960 roi: width 1280 needs height 2275, which is
        // too tall, so height becomes 960 and width 540.
        val aspect = displaySize.width.toFloat() / displaySize.height
        var w = roi.width()
        var h = (w / aspect).toInt()
        if (h > roi.height()) {
            h = roi.height()
            w = (h * aspect).toInt()
        }
        // Halving with integer division makes an odd width or height one pixel smaller: 541
        // becomes 540.
        return Rect(roi.centerX() - w / 2, roi.centerY() - h / 2, roi.centerX() + w / 2, roi.centerY() + h / 2)
    }

    private companion object {
        /**
         * A face narrower than 30% of the crop is too far away, and one wider than 85% is too
         * close.
         */
        const val MIN_FILL = 0.3f
        const val MAX_FILL = 0.85f
    }
}

/** [rect] as fractions of [roi]'s size. */
internal fun normalise(rect: RectF, roi: Rect) = RectF(
    rect.left / roi.width(), rect.top / roi.height(), rect.right / roi.width(), rect.bottom / roi.height()
)
