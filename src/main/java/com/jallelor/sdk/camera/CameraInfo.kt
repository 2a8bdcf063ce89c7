package com.jallelor.sdk.camera

import com.jallelor.sdk.cameray.CameraDevice

/**
 * The open camera: focal length in mm, sensor orientation in degrees and lens facing.
 */
data class CameraInfo(
    val focalLength: Float,
    val sensorOrientation: Int,
    val cameraLensFacing: CameraDevice
)
