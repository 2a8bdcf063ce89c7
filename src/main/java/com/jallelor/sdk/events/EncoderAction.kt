package com.jallelor.sdk.events

import com.jallelor.sdk.capture.CameraFrame

/**
 * Sealed, so a when over the actions needs no else branch.
 */
sealed class EncoderAction {
    /** A frame to encode; index is the number of face frames the capture needs; lux the ambient light, if measured. */
    class FrameAction(val frame: CameraFrame, val supplementary: Boolean, val index: Int, val lux: Float? = null) : EncoderAction()
}
