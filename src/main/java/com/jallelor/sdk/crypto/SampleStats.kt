/*
 * Holds an average, minimum and maximum, and writes them to JSON under the keys avg, min and max.
 */
package com.jallelor.sdk.crypto

import org.json.JSONObject

class SampleStats(val average: Double, private val minimum: Double, private val maximum: Double, count: Int) {

    fun toJson() = JSONObject().apply {
        put("avg", average)
        put("min", minimum)
        put("max", maximum)
    }
}
