package com.jallelor.sdk.crypto

internal object MonotonicClock {
    // nanoTime starts counting from boot of the Android device
    // currentTimeMillis returns the epoch time
    // Therefore, the difference needs to be computed, and then added to all the nanoTime results.
    private val epochOffsetNanos = System.currentTimeMillis() * 1_000_000L - System.nanoTime()

    /**
     * The offset is fixed once, when the object is first used, so all results share the same base.
     */
    fun toMonotonicNanos(nanos: Long): Long = nanos + epochOffsetNanos

    fun nowNanos(): Long = toMonotonicNanos(System.nanoTime())

    /**
     * Integer division truncates, so sub-millisecond parts are dropped.
     */
    fun nowMillis(): Long = nowNanos() / 1_000_000L
}
