package com.jallelor.sdk.events

/**
 * One step of the flash sequence: its progress (0 to 1), its duration in ms and its colour.
 */
data class ProgressEvent(val progress: Float, val max: Long, val message: Int)
