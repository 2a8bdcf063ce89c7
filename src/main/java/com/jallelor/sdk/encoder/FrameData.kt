package com.jallelor.sdk.encoder

import android.graphics.RectF

/**
 * One encoded frame: its bytes, whether it is the last face frame, its capture time in ms,
 * whether it is a supplementary frame, the ambient light in lux when it was taken and what the
 * face analysis found in it.
 */
class FrameData(
    val data: ByteArray,
    val isLast: Boolean,
    val timestamp: Long,
    val supplementary: Boolean,
    val lux: Float? = null,
    val faceRect: RectF? = null,
    val text: String? = null,
    val quality: Int = 0
)
