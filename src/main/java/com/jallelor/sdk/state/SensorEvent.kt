/*
 * Holds one sensor reading, stamped with a monotonic-clock time when constructed. Equality and
 * hashing compare the values array by content and include that timestamp.
 */
package com.jallelor.sdk.state

import com.jallelor.sdk.crypto.MonotonicClock

class SensorEvent(
    val type: Int,
    private val name: String,
    val values: FloatArray
) {
    /**
     * Taken at construction, not from the reading, so identical readings built in different
     * milliseconds are unequal.
     */
    val timestamp: Long = MonotonicClock.nowMillis()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as SensorEvent

        if (type != other.type) return false
        if (name != other.name) return false
        if (!values.contentEquals(other.values)) return false
        if (timestamp != other.timestamp) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type
        result = 31 * result + name.hashCode()
        result = 31 * result + values.contentHashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }

    /**
     * Leaves out the timestamp, so unequal events can print identically.
     */
    override fun toString(): String {
        return "SensorEvent(type=$type, name=$name, values=${values.contentToString()})"
    }
}
