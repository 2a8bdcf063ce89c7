package com.jallelor.sdk.contract

/**
 * A source of sensor events.
 */
interface Sampler {
    fun stop()
}
