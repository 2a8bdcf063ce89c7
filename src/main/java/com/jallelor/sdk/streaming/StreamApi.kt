package com.jallelor.sdk.streaming

/** The connection to the streaming server, open from its creation until [stop]. */
internal interface StreamApi {
    /**
     * Ends the connection; this interface has no way to open it again.
     */
    fun stop()
}
