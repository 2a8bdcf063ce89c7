/*
 * A sealed type, so a when over these camera actions must handle every subtype.
 */
package com.jallelor.sdk.events

import com.jallelor.sdk.device.DeviceProfile

/**
 * Actions for the camera.
 */
sealed class LightingEvent {
    class Configure(val deviceProfile: DeviceProfile) : LightingEvent()
    object Pause : LightingEvent()
    object Resume : LightingEvent()
    class Failure(val throwable: Throwable) : LightingEvent()
}
