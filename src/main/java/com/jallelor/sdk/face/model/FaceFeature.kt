package com.jallelor.sdk.face.model

import android.graphics.RectF

/**
 * A face found in an image: its bounds in pixels of that image.
 */
data class FaceFeature(val bounds: RectF)
