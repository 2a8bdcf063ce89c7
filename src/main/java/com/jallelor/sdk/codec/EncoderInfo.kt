package com.jallelor.sdk.codec

import android.media.MediaCodecInfo

/**
 * How frames are encoded; format is the colour format of the input frames.
 */
data class EncoderInfo(
    val mimeType: String = "video/avc",
    val bitRate: Int = 1_000_000,
    val frameRate: Int = 25,
    val iFrameInterval: Int = 1,
    val format: Int = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
)
