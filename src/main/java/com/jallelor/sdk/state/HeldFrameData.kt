package com.jallelor.sdk.state

import android.graphics.RectF

/**
 * Equality and copy cover all fields, so matching on timestamp alone needs an explicit
 * comparison.
 */
data class HeldFrameData(
    val startTimeFPS: Long,
    val timestamp: Long,
    val isSupplementary: Boolean,
    val lux: Float? = null,
    val faceRect: RectF? = null,
    val text: String? = null,
    val quality: Int = 0
)
