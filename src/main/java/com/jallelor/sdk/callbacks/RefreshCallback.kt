package com.jallelor.sdk.callbacks

import com.jallelor.sdk.capture.ExifData
import com.jallelor.sdk.device.DeviceProfile

/**
 * Decides when the camera needs to be configured again: when its exposure gets longer than the
 * flash sequence allows (a frame should not blend two flash colours).
 */
class RefreshCallback(deviceProfile: DeviceProfile) {
    /**
     * A frame without an exposure time counts as 0 and never needs a refresh.
     */
    fun needsRefresh(exif: ExifData): Boolean = (exif.exposureTimeNs ?: 0L) > MAX_EXPOSURE_NS

    private companion object {
        /**
         * 66 ms, in nanoseconds.
         */
        const val MAX_EXPOSURE_NS = 66_000_000L
    }
}
