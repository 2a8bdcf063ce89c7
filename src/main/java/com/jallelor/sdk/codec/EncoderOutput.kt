package com.jallelor.sdk.codec

/**
 * Bytes from the encoder; a header (codec config) is needed to decode the frames after it.
 */
class EncoderOutput(val data: ByteArray, private val header: Boolean) {
    /**
     * True for codec config output, taken from BUFFER_FLAG_CODEC_CONFIG.
     */
    fun isHeader() = header
}
