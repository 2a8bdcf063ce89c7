package com.jallelor.sdk.state

/**
 * The sensor types (android.hardware.Sensor.TYPE_*) whose events are sampled.
 */
class FrameFilter(private val types: Set<Int>) {
    /**
     * Matches the type constant exactly. An empty set accepts nothing.
     */
    fun accepts(type: Int) = type in types
}
