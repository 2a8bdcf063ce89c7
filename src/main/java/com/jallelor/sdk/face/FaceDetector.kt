/*
 * Detector contract: a name, an omega setting, and a nullable face result per bitmap.
 */
package com.jallelor.sdk.face

import android.graphics.Bitmap
import com.jallelor.sdk.face.model.FaceFeature

interface FaceDetector {
    fun getName(): String
    fun setOmega(omega: Double)
    fun detectFace(bitmap: Bitmap): FaceFeature?
}
