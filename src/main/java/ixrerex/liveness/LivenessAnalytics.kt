/*
 * Measures how long a liveness session stays in each extraction state, using wall-clock time
 * between state switches. Every switch first charges the elapsed time to the previous state.
 * buildMetaInfo charges the last interval, reports per-state seconds and the distance, and then
 * resets the session.
 */
package ixrerex.liveness

import com.ixrerex.analytics.MetaInfo
import com.ixrerex.core.extraction.ExtractionUpdateInterface

internal class LivenessAnalytics {

    private var currentState: AnalyticsState? = null
    private var lastTimestamp: Long? = null
    private val stateDurations = mutableMapOf<AnalyticsState, Long>()

    fun onExtractionStateChanged(updateState: ExtractionUpdateInterface<*>) {
        // Updates with no state, or with one that fromValue does not turn into an AnalyticsState,
        // are ignored.
        val state = updateState.state?.let { AnalyticsState.fromValue(it) } ?: return
        setState(state)
    }

    /**
     * Switches the tracked state to [AnalyticsState.NO_FACE].
     */
    fun markNoFace() {
        setState(AnalyticsState.NO_FACE)
    }

    /**
     * Clears analytics session
     */
    fun clear() {
        currentState = null
        lastTimestamp = null
        stateDurations.clear()
    }

    /**
     * Accumulates time elapsed since the last change of state.
     */
    private fun accumulateTime() {
        val now = System.currentTimeMillis()
        val state = currentState
        if (state != null) {
            val time = stateDurations[state] ?: 0L
            // With no earlier timestamp nothing is charged, so the first call only starts the
            // clock.
            lastTimestamp?.let { timestamp ->
                stateDurations[state] = time + now - timestamp
            }
        }
        lastTimestamp = now
    }

    fun buildMetaInfo(distance: DistanceType): MetaInfo {
        return MetaInfo().also {
            accumulateTime()
            durationsInSeconds()?.let { stateDurations ->
                it.put("extractionStates", stateDurations)
            }
            it.put("distance", distance.toString())
            clear()
        }
    }

    private fun setState(state: AnalyticsState) {
        accumulateTime()
        currentState = state
    }

    private fun durationsInSeconds(): Map<String, Double>? {
        // For example, 2500 ms becomes 2.5. An empty map gives null, so "extractionStates" is left
        // out.
        return if (stateDurations.isEmpty()) null else {
            stateDurations.entries.associate { it.key.toString() to (it.value / 1000.0) }
        }
    }
}
