package com.jallelor.sdk.frame

/**
 * The analysis of one GENUINE_PRESENCE_ASSURANCE frame: its sharpness (edge strength, 0 to 1) and
 * whether a face was in it.
 */
data class FrameResult(val quality: Double, val faceFound: Boolean) {
    /**
     * Derived from faceFound, so it always agrees with it.
     */
    val status get() = if (faceFound) "face" else "no face"
}
