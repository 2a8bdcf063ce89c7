package com.jallelor.sdk.events

import com.jallelor.sdk.capture.ExifData

/**
 * What the camera reports about its frames.
 */
sealed class QualityEvent {
    /**
     * Sealed, so a when over the three subtypes needs no else branch.
     */
    class FocalLength(val value: Float) : QualityEvent()
    /** Whether the open camera is the one that was asked for. */
    class Flag(val value: Boolean) : QualityEvent()
    class Exif(val value: ExifData) : QualityEvent()
}
