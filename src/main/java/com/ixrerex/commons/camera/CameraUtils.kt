package com.ixrerex.commons.camera

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import com.ixrerex.core.models.AuthorizationModel
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Image operations on camera frames: cropping what the surface shows, conversion to bitmaps,
 * perspective correction and saving.
 */
object CameraUtils {

    /**
     * Opaque black packed as ARGB, written where a dewarped pixel falls outside the source image.
     */
    private const val BLACK = 0xFF000000.toInt()

    /**
     * The part of [data], turned upright by the frame's rotation, that the surface shows as
     * [extractionArea] when the preview fills the surface centre-cropped; scaled by
     * [scalingFactor]. [returnSize] receives the size of the result; null for an empty crop.
     */
    @JvmStatic
    fun centerCropImageSource(
        data: ImageSource,
        previewProperties: PreviewProperties,
        metaData: Frame.MetaData,
        extractionArea: Rect,
        scalingFactor: Float,
        returnSize: Size
    ): ImageSource? {
        val upright = rotate(data, metaData.rotation)
        val surface = previewProperties.surface
        // Centre-crop scale: the larger ratio makes the image cover the surface. A 480x640 frame
        // on a 1080x1920 surface gives 3, so 180 px hang off each side.
        val scale = if (surface.width <= 0 || surface.height <= 0) 1f
        else max(surface.width.toFloat() / upright.Width(), surface.height.toFloat() / upright.Height())
        val offsetX = (surface.width - upright.Width() * scale) / 2f
        val offsetY = (surface.height - upright.Height() * scale) / 2f
        // Maps the area from surface to image pixels; in that example surface x 0 becomes image x
        // 60.
        val crop = Rect(
            ((extractionArea.left - offsetX) / scale).toInt(),
            ((extractionArea.top - offsetY) / scale).toInt(),
            ((extractionArea.right - offsetX) / scale).toInt(),
            ((extractionArea.bottom - offsetY) / scale).toInt()
        )
        // intersect clips crop to the image in place and is false when they do not overlap.
        if (!crop.intersect(0, 0, upright.Width(), upright.Height()) || crop.isEmpty) return null
        // At least one pixel, so a tiny crop scaled down still yields an image.
        val width = max(1, (crop.width() * scalingFactor).roundToInt())
        val height = max(1, (crop.height() * scalingFactor).roundToInt())
        returnSize.width = width
        returnSize.height = height
        val pixels = upright.getPixels()
        return ImageSource(width, height, IntArray(width * height) { i ->
            val x = crop.left + (i % width) * crop.width() / width
            val y = crop.top + (i / width) * crop.height() / height
            pixels[y * upright.Width() + x]
        })
    }

    /**
     * The centred part of [imgRect] whose sides are [scalingFactor] of its sides.
     */
    @JvmStatic
    fun determineCropRect(imgRect: Rect, scalingFactor: Float): Rect {
        val width = (imgRect.width() * scalingFactor).roundToInt()
        val height = (imgRect.height() * scalingFactor).roundToInt()
        // A 100x60 rect at the origin with factor 0.5 gives Rect(25, 15, 75, 45).
        val left = imgRect.centerX() - width / 2
        val top = imgRect.centerY() - height / 2
        return Rect(left, top, left + width, top + height)
    }

    /**
     * A [width] x [height] bitmap of [imageSource] turned clockwise by [rotation] degrees; null
     * when the image holds no pixels.
     */
    @JvmStatic
    fun rgb2bitmap(imageSource: ImageSource, width: Int, height: Int, rotation: Int): Bitmap? {
        if (imageSource.getPixels().isEmpty()) return null
        val image = rotate(imageSource, rotation)
        val pixels = image.getPixels()
        val scaled = IntArray(width * height) { i ->
            pixels[(i / width) * image.Height() / height * image.Width() + (i % width) * image.Width() / width]
        }
        return Bitmap.createBitmap(scaled, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * The extraction area of the frame as a bitmap.
     */
    @JvmStatic
    fun getBitmap(
        imageSource: ImageSource,
        previewProperties: PreviewProperties,
        metaData: Frame.MetaData,
        extractionArea: Rect
    ): Bitmap? {
        val crop = centerCropImageSource(imageSource, previewProperties, metaData, extractionArea, 1f, Size())
            ?: return null
        // rgb2bitmap builds a new pixel array, so the crop can be released once it returns.
        return rgb2bitmap(crop, crop.Width(), crop.Height(), 0).also { crop.delete() }
    }

    /**
     * A [size] bitmap in which the quadrilateral [tL], [tR], [bR], [bL] of [imageSource] is
     * warped into the rectangle inset by [marginX] and [marginY]; the margins show what
     * surrounds it, black outside the image.
     */
    @JvmStatic
    fun dewarp(
        imageSource: ImageSource,
        tL: PointF,
        tR: PointF,
        bR: PointF,
        bL: PointF,
        marginX: Float,
        marginY: Float,
        size: Size
    ): Bitmap {
        val right = size.width - marginX
        val bottom = size.height - marginY
        // Maps output points to source points, so every output pixel gets exactly one source
        // sample.
        val h = homography(
            floatArrayOf(marginX, marginY, right, marginY, right, bottom, marginX, bottom),
            floatArrayOf(tL.x, tL.y, tR.x, tR.y, bR.x, bR.y, bL.x, bL.y)
        )
        val pixels = imageSource.getPixels()
        val out = IntArray(size.width * size.height) { i ->
            val x = i % size.width + 0.5
            val y = i / size.width + 0.5
            val w = h[6] * x + h[7] * y + 1
            val u = ((h[0] * x + h[1] * y + h[2]) / w).toInt()
            val v = ((h[3] * x + h[4] * y + h[5]) / w).toInt()
            if (u in 0 until imageSource.Width() && v in 0 until imageSource.Height()) pixels[v * imageSource.Width() + u] else BLACK
        }
        return Bitmap.createBitmap(out, size.width, size.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Compresses [bitmap] into [file]; with a [sessionKey] the file holds a random 12-byte IV and
     * the AES-GCM encrypted image.
     */
    @JvmStatic
    fun saveBitmap(
        bitmap: Bitmap,
        file: File,
        format: Bitmap.CompressFormat,
        quality: Int,
        sessionKey: AuthorizationModel.SessionKey?
    ) {
        val image = ByteArrayOutputStream().also { bitmap.compress(format, quality, it) }.toByteArray()
        if (sessionKey == null) {
            file.writeBytes(image)
            return
        }
        // A fresh random IV for every file; GCM must never see the same IV twice under one key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(sessionKey.key, "AES"), GCMParameterSpec(128, iv))
        // Layout: 12-byte IV, then the ciphertext with the 16-byte tag that doFinal appends.
        file.writeBytes(iv + cipher.doFinal(image))
    }

    private fun rotate(image: ImageSource, rotation: Int): ImageSource {
        // Whole quarter turns folded into 0..3: -90 gives 3, 450 gives 1.
        val turns = ((rotation / 90) % 4 + 4) % 4
        if (turns == 0) return image
        val w = image.Width()
        val h = image.Height()
        val pixels = image.getPixels()
        val outW = if (turns == 2) w else h
        val outH = if (turns == 2) h else w
        return ImageSource(outW, outH, IntArray(outW * outH) { i ->
            val x = i % outW
            val y = i / outW
            when (turns) {
                // One clockwise turn: output (x, y) takes source column y of row h-1-x.
                1 -> pixels[(h - 1 - x) * w + y]
                2 -> pixels[(h - 1 - y) * w + (w - 1 - x)]
                else -> pixels[x * w + (w - 1 - y)]
            }
        })
    }

    /**
     * The 3x3 projective transform (h[8] = 1) that maps the four points [from] onto [to].
     */
    private fun homography(from: FloatArray, to: FloatArray): DoubleArray {
        val a = Array(8) { DoubleArray(9) }
        for (k in 0 until 4) {
            val x = from[2 * k].toDouble()
            val y = from[2 * k + 1].toDouble()
            val u = to[2 * k].toDouble()
            val v = to[2 * k + 1].toDouble()
            // u = (h0x+h1y+h2)/(h6x+h7y+1) multiplied out, linear in h0..h7 with h8 fixed at 1.
            a[2 * k] = doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -u * x, -u * y, u)
            a[2 * k + 1] = doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -v * x, -v * y, v)
        }
        for (col in 0 until 8) {
            // Partial pivoting keeps rounding small; three collinear points give a zero pivot and
            // non-finite results.
            val pivot = (col until 8).maxByOrNull { abs(a[it][col]) }!!
            a[col] = a[pivot].also { a[pivot] = a[col] }
            // Gauss-Jordan clears the column above and below the pivot, leaving a diagonal system.
            for (row in 0 until 8) if (row != col) {
                val f = a[row][col] / a[col][col]
                for (c in col..8) a[row][c] -= f * a[col][c]
            }
        }
        return DoubleArray(8) { a[it][8] / a[it][it] }
    }
}
