package com.jallelor.sdk.events

import android.graphics.Rect
import android.graphics.RectF

/**
 * The crop of the frame around the face, in pixels and as fractions of the frame.
 */
data class FaceDetectionState(val rect: Rect, val normalised: RectF)
