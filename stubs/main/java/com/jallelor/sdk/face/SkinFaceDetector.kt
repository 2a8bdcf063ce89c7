// Stand-in for the face detection library (no JVM build runs here): finds the largest skin-toned area of the image.
package com.jallelor.sdk.face

import android.graphics.Bitmap
import android.graphics.RectF
import com.jallelor.sdk.face.model.FaceFeature

internal class SkinFaceDetector : FaceDetector {
    override fun getName() = "skin"

    override fun setOmega(omega: Double) {}

    /** The bounding box of skin-toned pixels, if they cover at least 2% of the image. */
    override fun detectFace(bitmap: Bitmap): FaceFeature? {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        var left = w; var top = h; var right = -1; var bottom = -1; var count = 0
        for (y in 0 until h) for (x in 0 until w) {
            val c = pixels[y * w + x]
            val r = (c shr 16) and 0xff; val g = (c shr 8) and 0xff; val b = c and 0xff
            if (r > 95 && g > 40 && b > 20 && r > g && r > b && r - minOf(g, b) > 15 && r - g > 15) {
                count++
                left = minOf(left, x); right = maxOf(right, x); top = minOf(top, y); bottom = maxOf(bottom, y)
            }
        }
        if (count < w * h / 50) return null
        return FaceFeature(RectF(left.toFloat(), top.toFloat(), right + 1f, bottom + 1f))
    }
}
