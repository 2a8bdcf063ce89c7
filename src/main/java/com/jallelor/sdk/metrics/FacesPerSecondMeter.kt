package com.jallelor.sdk.metrics

/**
 * Face detections per second: onFrame marks a detection, stop closes the window.
 */
internal class FacesPerSecondMeter : FpsMeter() {
    fun onFrame() = recordFrame()

    fun stop() {
        // A last frame stamp closes the window before the figures are computed.
        recordFrame()
        updateMetrics()
    }
}
