package com.jallelor.sdk.settings

import android.util.Size
import com.jallelor.sdk.device.DeviceProfile

/**
 * Camera settings for a device: the frame size asked of the camera.
 */
class CameraSettings(deviceProfile: DeviceProfile) {
    /**
     * 640×480 (4:3) for every device profile.
     */
    val frameSize = Size(640, 480)
}
