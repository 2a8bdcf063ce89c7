package com.jallelor.sdk.capture

/**
 * Exposure of the latest frame, as the camera reports it.
 */
data class ExifData(val exposureTimeNs: Long?)
