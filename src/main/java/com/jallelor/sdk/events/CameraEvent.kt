package com.jallelor.sdk.events

import android.graphics.RectF
import com.jallelor.sdk.core.exception.JalleLorException

/**
 * Events of the camera side; collectors handle the subtypes they know and drop the rest.
 */
abstract class CameraEvent {
    /**
     * Carries a camera failure to collectors as the exception itself.
     */
    class Error(val value: JalleLorException) : CameraEvent()
    /** The detected face, as fractions of the frame. */
    class FaceRect(val value: RectF) : CameraEvent()
}
