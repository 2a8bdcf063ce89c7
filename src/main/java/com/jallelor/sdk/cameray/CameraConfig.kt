package com.jallelor.sdk.cameray

import android.util.Size

/**
 * The camera that was chosen and the frame size it delivers.
 */
data class CameraConfig(val cameraId: String, val device: CameraDevice, val frameSize: Size)
