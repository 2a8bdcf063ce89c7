package com.jallelor.sdk.helpers

import java.util.Calendar
import java.util.TimeZone

/**
 * Provides clock time as a UTC timestamp (milliseconds since the epoch).
 */
internal object UtcClock {
    /**
     * The epoch millisecond count is the same in every time zone, so UTC only fixes the zone of
     * the calendar.
     */
    fun currentTimeMillis(): Long =
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis
}
