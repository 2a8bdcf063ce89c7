/*
 * Picks a camera by walking the given devices in order and returning a Camera for the first one
 * whose lens facing matches a camera that the CameraManager lists. If no device matches, it throws
 * CameraException.
 */
package com.jallelor.sdk.cameray

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.jallelor.sdk.core.exception.CameraException
import com.jallelor.sdk.device.DeviceProfile
import com.jallelor.sdk.settings.CameraSettings

/**
 * Picks the camera to use: the first of the given devices that the phone has.
 */
class CameraProvider(
    deviceProfile: DeviceProfile,
    private val listener: Camera.Listener,
    private val settings: CameraSettings,
    private vararg val devices: CameraDevice
) {
    fun preferredCamera(context: Context, isTablet: Boolean): Camera {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Maps each camera id to its reported facing. The facing may be null, and a null matches
        // no device.
        val facings = manager.cameraIdList.associateWith {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING)
        }
        for (device in devices) {
            // associateWith keeps the order of cameraIdList, so when several ids share a facing
            // the first one listed wins. A device with no matching id is skipped.
            val id = facings.entries.firstOrNull { it.value == device.lensFacing }?.key ?: continue
            // The fourth argument is true only when the chosen device is the first one asked for.
            return Camera(context, id, device, device == devices.first(), settings, listener)
        }
        throw CameraException(context, "No camera for ${devices.joinToString()}")
    }
}
