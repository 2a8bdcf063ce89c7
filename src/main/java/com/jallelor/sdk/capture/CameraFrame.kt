package com.jallelor.sdk.capture

import android.graphics.Bitmap
import android.graphics.RectF
import android.media.MediaCodecInfo

/**
 * One camera frame and its capture time in ms.
 */
class CameraFrame(private val bitmap: Bitmap, val timestamp: Long) {
    /** What the face analysis found in this frame: the face as fractions of the frame, its status text and quality (0 to 100). */
    var faceRect: RectF? = null
    var text: String? = null
    var quality = 0

    /** The frame at 1/scale of its size. */
    fun frame(scale: Int): Bitmap =
        if (scale <= 1) bitmap
        else Bitmap.createScaledBitmap(bitmap, maxOf(1, bitmap.width / scale), maxOf(1, bitmap.height / scale), true)

    /**
     * Gives null instead of any RuntimeException from scaling. A scale of 1 or less returns the
     * frame's own bitmap.
     */
    fun frameOr(scale: Int): Bitmap? = try {
        frame(scale)
    } catch (e: RuntimeException) {
        null
    }

    /**
     * The frame as YUV 4:2:0 for the encoder: planar (I420) for COLOR_FormatYUV420Planar, else
     * semi-planar (NV12).
     */
    fun toEncoderFrame(format: Int): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        // One packed ARGB int per pixel, row by row.
        val argb = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        // Y takes w*h bytes and U and V a quarter of that each: 640x480 needs 307200 + 2*76800 =
        // 460800 bytes.
        val out = ByteArray(w * h * 3 / 2)
        val planar = format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
        val uBase = w * h
        // In planar layout V starts after the (w/2)*(h/2) U samples: 307200 + 76800 = 384000 for
        // 640x480.
        val vBase = uBase + (w / 2) * (h / 2)
        for (y in 0 until h) for (x in 0 until w) {
            val c = argb[y * w + x]
            val r = (c shr 16) and 0xff
            val g = (c shr 8) and 0xff
            val b = c and 0xff
            // BT.601 studio-range luma in 8-bit fixed point. Black gives 16 and white gives
            // (220*255+128 shr 8) + 16 = 235.
            out[y * w + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
            // Chroma is taken from the top-left pixel of each 2x2 block, not averaged. With an odd
            // width or height, the last column or row gives none.
            if (y % 2 == 0 && x % 2 == 0 && y / 2 < h / 2 && x / 2 < w / 2) {
                // Results above 127 wrap to negative bytes, which read back as the same unsigned
                // value.
                val u = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                val v = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                val i = (y / 2) * (w / 2) + x / 2
                if (planar) {
                    out[uBase + i] = u
                    out[vBase + i] = v
                } else {
                    // Semi-planar stores U and V interleaved in one plane after Y, so sample i
                    // takes two bytes.
                    out[uBase + 2 * i] = u
                    out[uBase + 2 * i + 1] = v
                }
            }
        }
        return out
    }
}
