package com.jallelor.sdk.events

import android.graphics.Rect

/**
 * Hints for the capture screen; Bounds is only of use to a screen that draws the face bounds.
 */
abstract class HintEvent {
    /** A face frame was taken; finished once the capture has all it needs. */
    class FeedbackHintEvent(val finished: Boolean) : HintEvent()
    /**
     * color is an Int colour value, and progress and alpha are floats. HintEventCollector sets all
     * four, then refreshes the overlay.
     */
    class OverlayHintEvent(val text: String?, val color: Int, val progress: Float, val alpha: Float) : HintEvent()
    object HideHintEvent : HintEvent()
    /** The face was lost. */
    object WarningHintEvent : HintEvent()
    object SupplementaryFrameHintEvent : HintEvent()
    /**
     * HintEventCollector does nothing for this event.
     */
    object IdleHintEvent : HintEvent()
    class Bounds(val faceRect: Rect, val cropRect: Rect, val outerRect: Rect, val innerRect: Rect) : HintEvent()
}
