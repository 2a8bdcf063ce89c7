/*
 * Samples sensors at a set period and returns the samples taken since a given time.
 */
package com.jallelor.sdk.contract

import com.jallelor.sdk.state.SensorSample

interface SamplingController {
    fun startSampling(samplingPeriod: Long, lookback: Int)
    suspend fun getSamplesSince(sinceTime: Long): List<SensorSample>
    fun stop()
}
