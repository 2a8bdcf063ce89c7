/*
 * Groups frame timestamps into samples of the gaps between frames, and passes each sample to the
 * listener on a single worker thread once samplingTimeInNs has passed since the sample began; stop
 * ends the worker and the sampling.
 */
package com.ixrerex.core.performance

import android.os.SystemClock
import java.util.concurrent.Executors

/**
 * Collects the time between consecutive frames ([onFrame]) and hands each sample of
 * [samplingTimeInNs] to the listener on a worker.
 */
class FrameRateObserver(
    private val samplingTimeInNs: Long,
    private val listener: Listener,
    thread: THREAD
) {
    enum class THREAD { WORKER }

    interface Listener {
        fun onFramesSampled(frameTimingsInNs: List<Long>)
    }

    private val timings = ArrayList<Long>()
    private var lastFrameNs = -1L
    private var sampleStartNs = -1L
    private val worker = Executors.newSingleThreadExecutor()

    @Synchronized
    fun onFrame(timestampNs: Long = SystemClock.elapsedRealtimeNanos()) {
        // The first frame after construction or stop only starts a sample; frames at 0, 250 and
        // 500 ms then add two gaps of 250 ms.
        if (lastFrameNs >= 0) timings.add(timestampNs - lastFrameNs) else sampleStartNs = timestampNs
        lastFrameNs = timestampNs
        if (timestampNs - sampleStartNs >= samplingTimeInNs && timings.isNotEmpty()) {
            // Copied, because timings is cleared and refilled while the worker reads the sample.
            val sample = ArrayList(timings)
            timings.clear()
            sampleStartNs = timestampNs
            worker.execute { listener.onFramesSampled(sample) }
        }
    }

    @Synchronized
    fun stop() {
        worker.shutdownNow()
        timings.clear()
        lastFrameNs = -1L
    }
}
