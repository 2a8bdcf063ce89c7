/*
 * processFrame takes a bitmap together with its FaceFeature, which may be null, and may fail with
 * FrameProcessingException. The status and quality readers may also return null.
 */
package com.jallelor.sdk.contract

import android.graphics.Bitmap
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.frame.FrameResult
import com.jallelor.sdk.processing.FrameProcessingException

/**
 * Frame processing of the GENUINE_PRESENCE_ASSURANCE capture.
 */
interface CaptureController {
    fun getLightLevel(): Float
    fun getBitmap(): Bitmap?
    @Throws(FrameProcessingException::class)
    fun processFrame(bitmap: Bitmap, feature: FaceFeature?): FrameResult?
    fun getStatus(): String?
    fun getQuality(): Double?
    fun stop()
}
