package com.ixrerex.analytics

/**
 * Builds the analytics events the SDK reports; each event has a [Event.type], a [Event.name] and
 * its parameters.
 */
object MobileEvents {

    /**
     * timestamp defaults to the moment the event is built, not when Analytics.add receives it.
     */
    data class Event(
        val type: String,
        val name: String,
        val parameters: MetaInfo,
        val timestamp: Long = System.currentTimeMillis()
    )

    /**
     * Something the user did, such as following a deep link; [details] says what exactly.
     */
    @JvmStatic
    fun userAction(name: String, details: String? = null) =
        Event("userAction", name, MetaInfo().apply { if (details != null) put("details", details) })

    /**
     * A measured duration or rate of the SDK.
     */
    @JvmStatic
    fun performance(name: String, parameters: MetaInfo) = Event("performance", name, parameters)

    @JvmStatic
    @JvmOverloads
    fun misc(name: String, parameters: MetaInfo = MetaInfo()) = Event("misc", name, parameters)
}
