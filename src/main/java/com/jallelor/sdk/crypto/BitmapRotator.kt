package com.jallelor.sdk.crypto

import android.graphics.Bitmap
import android.graphics.Matrix
import com.jallelor.sdk.cameray.Orientation

internal object BitmapRotator {
    /** The bitmap turned upright for [orientation]; the same bitmap when no turn is needed, null for null. */
    fun rotate(bitmap: Bitmap?, orientation: Orientation): Bitmap? {
        // For a zero angle the input bitmap itself is returned, so both names refer to one bitmap.
        if (bitmap == null || orientation.angleDegrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(orientation.angleDegrees.toFloat()) }
        // A turn of 90 or 270 swaps the sides: 640x480 becomes 480x640.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
