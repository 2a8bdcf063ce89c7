package com.ixrerex.analytics

import com.ixrerex.commons.log.Log

/**
 * Collects the analytics events of the session, in the order they were added.
 */
object Analytics {

    private val events = ArrayList<MobileEvents.Event>()

    @JvmStatic
    fun add(event: MobileEvents.Event) {
        // The list is guarded by its own lock, which getEvents also takes, so adds from any thread
        // are kept.
        synchronized(events) { events.add(event) }
        Log.v("Analytics", "${event.type}: ${event.name} ${event.parameters}")
    }

    /**
     * The events collected so far.
     */
    @JvmStatic
    fun getEvents(): List<MobileEvents.Event> = synchronized(events) { events.toList() }

}
