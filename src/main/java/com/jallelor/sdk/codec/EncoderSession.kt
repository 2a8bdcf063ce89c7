/*
 * Wraps a MediaCodec encoder. start configures it from the EncoderInfo and the frame size, then
 * starts it. encode queues one raw frame and then drains every output that is ready, and stop
 * drains the rest before stopping and releasing the codec. Each output buffer is copied into an
 * EncoderOutput, flagged when it holds codec config, and handed to the callback on the calling
 * thread. encode and stop both lock the session, so they never interleave. start must run first,
 * or encode throws, and a failure in start goes to onError instead of being thrown.
 */
package com.jallelor.sdk.codec

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Size
import com.jallelor.sdk.encoder.EncoderType

/**
 * One run of Android's video encoder: frames in, encoded outputs to the callback.
 */
class EncoderSession(
    private val size: Size,
    private val callback: Callback,
    private val info: EncoderInfo
) {
    interface Callback {
        fun onOutput(encoderOutput: EncoderOutput)
        fun onComplete()
        fun onError(exception: Exception)
    }

    private var codec: MediaCodec? = null
    /**
     * Set only after the codec has started. Because stop returns at once while this is false, a
     * failed start never leads to onComplete.
     */
    @Volatile private var running = false

    fun start() {
        try {
            val format = MediaFormat.createVideoFormat(info.mimeType, size.width, size.height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, info.format)
                setInteger(MediaFormat.KEY_BIT_RATE, info.bitRate)
                setInteger(MediaFormat.KEY_FRAME_RATE, info.frameRate)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, info.iFrameInterval)
            }
            codec = MediaCodec.createEncoderByType(info.mimeType).apply {
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
            running = true
        } catch (e: Exception) {
            callback.onError(e)
        }
    }

    fun isRunning() = running

    fun encoderType(): EncoderType = EncoderType.fromMimeType(info.mimeType)

    @Throws(EncoderException::class)
    @Synchronized
    fun encode(frame: ByteArray) {
        val codec = codec ?: throw EncoderException("Encoder not started")
        try {
            val index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index < 0) throw EncoderException("No encoder input buffer")
            val buffer = codec.getInputBuffer(index)!!
            buffer.clear()
            // A frame larger than the input buffer is cut to fit rather than rejected;
            // queueInputBuffer then sends only the bytes that were put.
            buffer.put(frame, 0, minOf(frame.size, buffer.remaining()))
            // The presentation time is the monotonic clock at queueing, in microseconds, not a
            // frame index.
            codec.queueInputBuffer(index, 0, buffer.position(), System.nanoTime() / 1000, 0)
            drain(codec)
        } catch (e: IllegalStateException) {
            throw EncoderException("Encoding failed", e)
        }
    }

    private fun drain(codec: MediaCodec) {
        val bufferInfo = MediaCodec.BufferInfo()
        while (true) {
            val index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
            // The loop ends on any negative code from dequeueOutputBuffer, which includes
            // try-again after waiting up to 10 ms.
            if (index < 0) return
            val buffer = codec.getOutputBuffer(index)!!
            val bytes = ByteArray(bufferInfo.size)
            buffer.position(bufferInfo.offset)
            buffer.get(bytes)
            codec.releaseOutputBuffer(index, false)
            callback.onOutput(EncoderOutput(bytes, bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0))
        }
    }

    @Synchronized
    fun stop() {
        if (!running) return
        running = false
        codec?.let {
            try {
                drain(it)
                it.stop()
            } catch (e: IllegalStateException) {
                callback.onError(e)
            }
            // The codec is released even when drain or stop failed. In that case onError runs
            // before onComplete.
            it.release()
        }
        codec = null
        callback.onComplete()
    }

    private companion object {
        const val TIMEOUT_US = 10_000L
    }
}
