package com.jallelor.sdk

import com.jallelor.sdk.cameray.Orientation

/**
 * What the calling app may set for a session.
 */
class Options(
    val capture: Capture = Capture(),
    val ui: UI = UI(),
    /** Host name to SHA-256 pins ("sha256/..."); empty means no pinning. */
    val certificatePins: Map<String, List<String>> = emptyMap(),
    val timeoutSeconds: Long = 10,
) {
    /**
     * Front camera unless the app chooses BACK. Portrait unless set otherwise.
     */
    class Capture(val camera: Camera = Camera.FRONT)

    class UI(val orientation: Orientation = Orientation.PORTRAIT)

    enum class Camera { FRONT, BACK }
}
