package com.jallelor.sdk.lux

import org.json.JSONObject

/** A light-sensor reading in lux and when it was taken. */
class LuxData(val lux: Float, val timestamp: Long) {
    /**
     * A member extension, so it can be called only where a LuxData is the receiver.
     */
    fun JSONObject.putLuxFields(data: LuxData) {
        put("lux", data.lux.toDouble())
        put("timestamp", data.timestamp)
    }
}
