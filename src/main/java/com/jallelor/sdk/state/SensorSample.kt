/*
 * Groups sensor events, keyed by integer, into one sample with an id and first and last
 * millisecond timestamps. Equality, hashing and toString cover every constructor value, including
 * the private ones.
 */
package com.jallelor.sdk.state

class SensorSample(
    val id: Int,
    private val firstTimestampMs: Long,
    val lastTimestampMs: Long,
    sensorData: Map<Int, SensorEvent>,
    private val sampleCountDebug: Map<Int, Int>
) {
    @JvmName("getTimestampMs")
    fun timestampMs(): Long = firstTimestampMs
    /**
     * Writable only inside this class. It takes part in hashCode, so reassigning it changes the
     * hash.
     */
    var sensorData: Map<Int, SensorEvent> = sensorData
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Map equality uses SensorEvent.equals, so the events' timestamps must match too.
        return this.javaClass == other?.javaClass && other is SensorSample &&
                id == other.id && firstTimestampMs == other.firstTimestampMs &&
                lastTimestampMs == other.lastTimestampMs && sensorData == other.sensorData &&
                sampleCountDebug == other.sampleCountDebug
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + firstTimestampMs.hashCode()
        result = 31 * result + lastTimestampMs.hashCode()
        result = 31 * result + sensorData.hashCode()
        result = 31 * result + sampleCountDebug.hashCode()
        return result
    }

    override fun toString(): String {
        return "SensorSample(id=$id, firstTimeStampMs=$firstTimestampMs, lastTimeStampMs=$lastTimestampMs, " +
                "sensorData=$sensorData, sampleCountDebug=$sampleCountDebug)"
    }

}
