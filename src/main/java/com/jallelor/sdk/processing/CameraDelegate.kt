package com.jallelor.sdk.processing

import android.graphics.Bitmap
import com.jallelor.sdk.capture.ExifData
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.frame.FrameResult

/**
 * Processes the frames of a GENUINE_PRESENCE_ASSURANCE capture and asks for camera changes.
 */
interface CameraDelegate {
    /**
     * Callbacks through which the delegate drives the camera.
     */
    interface Listener {
        /** The camera should be configured again. */
        fun onNewAction()
        /** The camera should run (true) or pause (false). */
        fun onBooleanAction(value: Boolean)
    }

    fun updateLighting(value: ExifData)
    fun updatePosition(value: Float)
    fun updateQuality(value: Boolean)
    /**
     * The bitmap of the last frame processed, or null before the first.
     */
    fun getBitmap(): Bitmap?
    @Throws(FrameProcessingException::class)
    fun processFrame(bitmap: Bitmap, feature: FaceFeature?): FrameResult
    /**
     * Status and quality describe the last processed frame.
     */
    fun getStatus(): String?
    fun getQuality(): Double?
}
