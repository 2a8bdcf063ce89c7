/*
 * Maps video codecs to MIME types. fromMimeType falls back to H264 for any unknown type.
 */
package com.jallelor.sdk.encoder

enum class EncoderType(val mimeType: String) {
    H264("video/avc"), VP8("video/x-vnd.on2.vp8");

    companion object {
        fun fromMimeType(mimeType: String): EncoderType = values().firstOrNull { it.mimeType == mimeType } ?: H264
    }
}
