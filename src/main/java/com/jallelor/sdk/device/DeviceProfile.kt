package com.jallelor.sdk.device

/**
 * The device the capture runs on.
 */
data class DeviceProfile(val manufacturer: String, val model: String, val sdkInt: Int)
