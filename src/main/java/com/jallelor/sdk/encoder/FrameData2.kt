package com.jallelor.sdk.encoder

/**
 * One encoded frame: its bytes, whether it is the last face frame, its capture time in ms,
 * whether it is a supplementary frame and the ambient light in lux when it was taken.
 */
class FrameData2(
    val data: ByteArray,
    val isLast: Boolean,
    val timestamp: Long,
    val supplementary: Boolean,
    val lux: Float? = null
)
