/*
 * Groups a stream of sensor events into time-windowed samples and hands them out on request.
 * startSampling sets the window length and lookback, then launches a coroutine that passes each
 * non-null event to recordEvent. recordEvent builds the current window and, once an event falls
 * past it, closes the window into a SensorSample added to a bounded buffer. getSamplesSince reads
 * and trims that buffer. The window state and the buffer are shared between the collector and
 * callers, so every access goes through sampleLock.
 */
package com.jallelor.sdk.state

import com.jallelor.sdk.crypto.simpleNameOf
import com.jallelor.sdk.contract.SamplingController
import com.jallelor.sdk.contract.Sampler
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.max

/**
 * SensorSampling.
 */
internal class SensorSampler(
  private val sensors: Sampler,
  private val sensorEvents: SharedFlow<SensorEvent?>,
  private val sensorsSamplingPeriodUs: MutableStateFlow<Long>,
  defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : BaseCoroutineScope(defaultDispatcher),
  SamplingController {
  private var sampleIndex = 0

  private var samplingPeriod = 0L
  private var sampleStartTime = 0L

  private var lastSampleTime = 0L
  private var maxSamples: Int? = null

  private var lookback = 5

  private var currentEvents = mutableMapOf<Int, SensorEvent>()

  private var eventCounts = mutableMapOf<Int, Int>()

  private val sampleLock = Mutex()
  private val samples = mutableListOf<SensorSample>()
  private var samplingJob: Job? = null

  override fun doStop() {
    this.simpleNameOf()
    sensors.stop()
    super.doStop()
  }

  /**
   * An event more than samplingPeriod after the window start closes that window and then opens the
   * next one. For example, with period 100 and start 1000, an event at 1101 closes the window and
   * becomes the new start.
   */
  private suspend fun recordEvent(event: SensorEvent) {
    if (samplingPeriod == 0L) return
    sampleLock.withLock {
      // Now extract a sample
      if (sampleStartTime != 0L && event.timestamp - sampleStartTime > samplingPeriod) {
        val sample = SensorSample(
          ++sampleIndex,
          sampleStartTime,
          lastSampleTime,
          currentEvents.toMap(),
          eventCounts.toMap()
        )

        this.simpleNameOf()
        "SensorSampling: Sample = $sample"
        eventCounts = mutableMapOf()
        samples.add(sample)

        // Drop old samples
        if (samples.size > (maxSamples ?: 0)) samples.removeFirst()

        currentEvents = mutableMapOf()
        sampleStartTime = 0L
      }

      if (sampleStartTime == 0L) sampleStartTime = event.timestamp
      lastSampleTime = event.timestamp
      currentEvents[event.type] = event
      eventCounts[event.type] = (eventCounts[event.type] ?: 0) + 1
    }
  }

  override fun startSampling(samplingPeriod: Long, lookback: Int) {
    this.simpleNameOf()
    this.samplingPeriod = samplingPeriod
    sensorsSamplingPeriodUs.tryEmit(samplingPeriod * 500)
    this.lookback = lookback
    maxSamples = lookback * 10

    // Subscribe to flow events, in place of any earlier subscription
    samplingJob?.cancel()
    samplingJob = launch {
      sampleLock.withLock {
        currentEvents.clear()
        eventCounts.clear()
      }
      sensorEvents.filterNotNull().collect { recordEvent(it) }
    }
  }

  /**
   * Finds the newest sample that ends before sinceTime and returns it with up to lookback earlier
   * samples, then removes it and every sample before it. For example, with lookback 5 and a match
   * at index 7, it returns indices 2..7 and drops 8 samples. It returns an empty list if no sample
   * matches.
   */
  override suspend fun getSamplesSince(sinceTime: Long): List<SensorSample> {
    sampleLock.withLock {
      samples.listIterator(samples.size).let { it ->
        var index = -1
        while (it.hasPrevious()) {
          val sample = it.previous()
          if (sample.lastTimestampMs < sinceTime) {
            index = it.nextIndex()
            break
          }
        }
        if (index == -1) return emptyList()

        val lookbackIndex = index - lookback
        val fromIndex = max(0, lookbackIndex)

        return samples.subList(fromIndex, index + 1).toList()
          .also { repeat(index + 1) { samples.removeFirst() } }
      }
    }
  }
}
