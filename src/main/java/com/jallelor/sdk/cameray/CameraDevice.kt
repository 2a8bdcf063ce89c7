package com.jallelor.sdk.cameray

import android.hardware.camera2.CameraCharacteristics

/**
 * A kind of camera, by the lens facing that camera2 reports.
 */
enum class CameraDevice(val lensFacing: Int) {
    /**
     * Each value is matched against the LENS_FACING that camera2 reports for a camera id.
     */
    FRONT(CameraCharacteristics.LENS_FACING_FRONT),
    BACK(CameraCharacteristics.LENS_FACING_BACK),
    EXTERNAL(CameraCharacteristics.LENS_FACING_EXTERNAL)
}
