package com.jallelor.sdk.contract

import com.jallelor.sdk.capture.CameraFrame

/**
 * Analyzes the camera frames of one claim step.
 */
interface FrameAnalyzer {
    suspend fun handleCameraEvent(event: CameraFrame)
    fun getRetryCount(): Int
    /** Frames are analyzed at 1/frameScale of their size. */
    fun frameScale(): Int = FRAME_SCALE
    fun stop()

    companion object {
        // With 2, CameraFrame.frame turns a 1280x720 frame into 640x360 for analysis.
        const val FRAME_SCALE = 2
    }
}
