package com.jallelor.sdk.face.model

import android.graphics.RectF

/**
 * A face found in an image: its bounds in pixels of that image, and the detector's confidence.
 */
data class FaceFeature(val bounds: RectF, val imageWidth: Int, val imageHeight: Int, val confidence: Float)
