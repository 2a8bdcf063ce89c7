package com.jallelor.sdk.holder

/**
 * Whether a LIVENESS capture has started and had its first face frame.
 */
class StateHolder {
    @Volatile private var started = false
    @Volatile private var framesReceived = 0

    val isReady get() = started && framesReceived > 0

    /**
     * Sets the frame count back to 0, so a restarted capture is not ready until a new frame
     * arrives.
     */
    fun start(faceSettings: Any?) {
        started = true
        framesReceived = 0
    }

    fun markFrameReceived() {
        framesReceived++
    }
}
