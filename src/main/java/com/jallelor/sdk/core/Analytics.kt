package com.jallelor.sdk.core

import com.jallelor.sdk.logging.IPLog

/** Named events of the library's own analytics, counted and logged. */
internal enum class AnalyticsEvent {
    AND5,
}

internal object Analytics {
    private val counts = java.util.concurrent.ConcurrentHashMap<AnalyticsEvent, Int>()

    fun track(event: AnalyticsEvent) {
        // ConcurrentHashMap.merge adds atomically, so concurrent calls for one event each log a
        // distinct count.
        val count = counts.merge(event, 1, Int::plus)
        IPLog.d("Analytics", "$event #$count")
    }
}
