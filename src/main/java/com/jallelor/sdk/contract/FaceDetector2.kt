/*
 * Suspending face detection on a bitmap, tuned through setOmega, that can be stopped.
 */
package com.jallelor.sdk.contract

import android.graphics.Bitmap
import com.jallelor.sdk.face.model.FaceFeature

interface FaceDetector2 {
    fun setOmega(omega: Double)
    suspend fun detectFace(bitmap: Bitmap): FaceFeature?
    fun stop()
}
