/*
 * Holds request and response counts, a ratio and an atomic id source.
 */
package com.jallelor.sdk.channel

import java.util.concurrent.atomic.AtomicInteger

/**
 * Miscellaneous session counters.
 */
class SessionCounters {

    var requestCount: Int = 0
        private set

    var responseCount: Int = 0
        private set

    /**
     * Writing 4 stores 5; reads return one more than the value written.
     */
    var lastId: Int = 0
        set(value) {
            field = value + 1
        }

    var ratio: Double = 0.0

    val idGenerator: AtomicInteger = AtomicInteger()

    fun nextRequestId() = requestCount++

    fun nextResponseId() = responseCount++

}
