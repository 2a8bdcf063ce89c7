package com.jallelor.sdk.events

import android.graphics.Bitmap

/**
 * Events of the GENUINE_PRESENCE_ASSURANCE capture for its screen.
 */
sealed class CaptureEvent {
    object Ready : CaptureEvent()
    object SupplementaryFrame : CaptureEvent()
    object Finished : CaptureEvent()
    /** Screen brightness from 0 to 1, or null to leave it. */
    class Brightness(val value: Float?) : CaptureEvent()
    /**
     * The bitmap may be null, so the screen has to accept an event with no image.
     */
    class Image(val bitmap: Bitmap?) : CaptureEvent()
}
