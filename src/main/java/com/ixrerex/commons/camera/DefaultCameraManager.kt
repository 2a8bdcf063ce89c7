/*
 * Answers, through the system camera service, whether the device has any camera whose lens faces
 * the user.
 */
package com.ixrerex.commons.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/**
 * Reads the device's cameras through the system camera service.
 */
object DefaultCameraManager {
    @JvmStatic
    fun hasFrontFacingCamera(context: Context): Boolean {
        // Without the camera service the answer is false rather than an error.
        val cameraManager = context.getSystemService(CameraManager::class.java) ?: return false
        return cameraManager.cameraIdList.any {
            // Each camera's characteristics are read in turn, and any stops at the first
            // front-facing lens.
            cameraManager.getCameraCharacteristics(it)
                .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        }
    }
}
