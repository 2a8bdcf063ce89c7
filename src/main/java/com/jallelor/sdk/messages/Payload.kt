/*
 * Models the values an Outcome.PayloadOutcome can carry: JSON, boolean, string, double or nothing,
 * as a sealed set.
 */
package com.jallelor.sdk.messages

import org.json.JSONObject

internal sealed interface Payload {
    class JsonPayload(val value: JSONObject) : Payload
    class BooleanPayload(value: Boolean) : Payload
    class StringPayload(value: String) : Payload
    class DoublePayload(value: Double) : Payload
    object EmptyPayload: Payload
}
