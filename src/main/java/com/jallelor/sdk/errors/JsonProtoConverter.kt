/*
 * Converts between org.json objects and protobuf Struct/Value trees, and builds a few message
 * payloads. jsonToStruct and structToJson are mirror walks that switch on each value's kind and
 * recurse through private helpers for nested objects and arrays. jsonObjectToValue re-enters
 * jsonToStruct through the object's string form. Every JSON number is carried as a Double, and
 * protobuf null and unset kinds both come back as JSONObject.NULL. The object keeps no state, so
 * calls are independent.
 */
package com.jallelor.sdk.errors

import android.content.Context
import android.graphics.RectF
import com.google.protobuf.ListValue
import com.google.protobuf.NullValue
import com.google.protobuf.Struct
import com.google.protobuf.Value
import com.jallelor.sdk.request.RequestParams
import com.jallelor.sdk.core.InternalOptions
import com.jallelor.sdk.network.model.proto.AckMessageOuterClass.AckMessage
import com.jallelor.sdk.lux.LuxData
import org.json.JSONArray
import org.json.JSONObject

@Suppress("KDocMissingDocumentation")
object JsonProtoConverter {

    private fun stringToValue(s: String): Value {
        return Value.newBuilder().setStringValue(s).build()
    }

    fun luxDataToJson(luxData: LuxData): JSONObject {
        return JSONObject().also {
            with(luxData) {
                it.putLuxFields(luxData)
            }
        }
    }

    /**
     * The receive time is stored as a Double under "received". For example, sequence 7 and
     * receivedAt 1000 give an ack whose payload is the struct {"received": 1000.0}.
     */
    fun createAckMessage(receivedAt: Long, sequence: Int): AckMessage {
        val ackPayload = Struct.newBuilder()
            .putFields("received", Value.newBuilder().setNumberValue(receivedAt.toDouble()).build())
            .build()
        val payloadValue = Value.newBuilder().setStructValue(ackPayload).build()
        return AckMessage.newBuilder()
            .setSequence(sequence)
            .setPayload(payloadValue)
            .build()
    }

    fun structToJson(struct: Struct): JSONObject {
        val jsonObject = JSONObject()
        // Nested structs and lists recurse, so depth follows the input. KIND_NOT_SET maps to JSON
        // null, just like NULL_VALUE.
        struct.fieldsMap.forEach { (key, value) ->
            when (value.kindCase) {
                Value.KindCase.STRUCT_VALUE -> jsonObject.put(
                    key,
                    structToJson(
                        value.structValue
                    )
                )

                Value.KindCase.BOOL_VALUE -> jsonObject.put(key, value.boolValue)
                // org.json rejects NaN and infinite doubles here by throwing JSONException.
                Value.KindCase.NUMBER_VALUE -> jsonObject.put(key, value.numberValue)
                Value.KindCase.STRING_VALUE -> jsonObject.put(key, value.stringValue)
                Value.KindCase.NULL_VALUE -> jsonObject.put(key, JSONObject.NULL)
                Value.KindCase.LIST_VALUE -> jsonObject.put(
                    key,
                    listValueToJsonArray(
                        value.listValue
                    )
                )

                Value.KindCase.KIND_NOT_SET -> jsonObject.put(key, JSONObject.NULL)
            }
        }
        return jsonObject
    }

    fun rectToJsonArray(cropRectFNormalised: RectF): JSONArray {
        val array = JSONArray()
        /**
         * this sequence is x, y, width, height
         */
        with(cropRectFNormalised) {
            // For RectF(0.1, 0.2, 0.5, 0.6) this yields about [0.1, 0.2, 0.4, 0.4], since width()
            // is right minus left and height() is bottom minus top.
            array.put(left)
            array.put(top)
            array.put(width())
            array.put(height())
        }
        return array
    }

    fun jsonToStruct(jsonString: String): Struct {
        val structBuilder = Struct.newBuilder()
        // Throws JSONException if the string is not a JSON object. Keys are copied in the order
        // JSONObject yields them, and a value of any other type falls through the when and is left
        // out.
        val jsonObject = JSONObject(jsonString)
        jsonObject.keys().forEach { key ->
            val element = jsonObject.get(key)
            when (element) {
                is Number -> structBuilder.putFields(key, numberToValue(element))
                is Boolean -> structBuilder.putFields(key, booleanToValue(element))
                is String -> structBuilder.putFields(key, stringToValue(element))
                is JSONObject -> structBuilder.putFields(key, jsonObjectToValue(element))
                is JSONArray -> structBuilder.putFields(key, jsonArrayToValue(element))
                // JSONObject.NULL is matched by equality rather than by type, so JSON null becomes
                // a protobuf NULL_VALUE instead of being dropped.
                JSONObject.NULL -> structBuilder.putFields(key, nullToValue())
            }
        }
        return structBuilder.build()
    }

    fun createParamsJson(
        context: Context,
        token: String,
        internalOptions: InternalOptions
    ): JSONObject {
        // The !! turns a null result from buildParams into a NullPointerException rather than an
        // empty object.
        return RequestParams.buildParams(
            context,
            token,
            internalOptions
        )!!.run {
            JSONObject(this)
        }
    }

    /*
    #####################################################################################
    ###                      HELPER FUNCTIONS                                         ###
    #####################################################################################
    */

    private fun numberToValue(number: Number): Value {
        // Value keeps only doubles, so an integer such as 3 is held as 3.0, and longs beyond 2^53
        // cannot be held exactly.
        return Value.newBuilder().setNumberValue(number.toDouble()).build()
    }

    private fun booleanToValue(boolean: Boolean): Value {
        return Value.newBuilder().setBoolValue(boolean).build()
    }

    private fun jsonObjectToValue(jsonObject: JSONObject): Value {
        // The nested object is serialized and reparsed, so it follows exactly the same conversion
        // rules as a top-level jsonToStruct call.
        return Value.newBuilder().setStructValue(
            jsonToStruct(
                jsonObject.toString()
            )
        ).build()
    }

    private fun nullToValue(): Value {
        return Value.newBuilder().setNullValue(NullValue.NULL_VALUE).build()
    }

    private fun jsonArrayToValue(jsonArray: JSONArray): Value {
        val listOfValues = mutableListOf<Value>()
        val size = jsonArray.length()
        // The size check keeps the do-while from calling get(0) on an empty array, which would
        // throw. An empty array yields an empty ListValue.
        if (size > 0) {
            var index = 0
            do {
                val element = jsonArray.get(index)
                val newValue = when (element) {
                    is Number -> numberToValue(element)
                    is Boolean -> booleanToValue(element)
                    is String -> stringToValue(element)
                    is JSONObject -> jsonObjectToValue(element)
                    is JSONArray -> jsonArrayToValue(element)
                    JSONObject.NULL -> nullToValue()
                    else -> null
                }
                // Elements of an unmatched type are dropped, so later elements move to a lower
                // index. For [1, x, 2] with x unmatched, the list holds [1.0, 2.0].
                if (newValue != null) listOfValues.add(newValue)
                index++
            } while (index < size)
        }
        return Value.newBuilder()
            .setListValue(ListValue.newBuilder().addAllValues(listOfValues))
            .build()
    }

    private fun listValueToJsonArray(listValue: ListValue): JSONArray {
        val jsonArray = JSONArray()
        if (listValue.valuesList.isEmpty()) return jsonArray
        // Each entry is read as its own kind, so a list may mix kinds.
        listValue.valuesList.forEach { value ->
            when (value.kindCase) {
                Value.KindCase.STRUCT_VALUE -> jsonArray.put(
                    structToJson(
                        value.structValue
                    )
                )

                Value.KindCase.BOOL_VALUE -> jsonArray.put(value.boolValue)
                Value.KindCase.NUMBER_VALUE -> jsonArray.put(value.numberValue)
                Value.KindCase.STRING_VALUE -> jsonArray.put(value.stringValue)
                Value.KindCase.NULL_VALUE -> jsonArray.put(JSONObject.NULL)
                // A nested list becomes a JSONArray inside the outer array, so [[1]] keeps its
                // nesting.
                Value.KindCase.LIST_VALUE -> jsonArray.put(
                    listValueToJsonArray(
                        value.listValue
                    )
                )

                Value.KindCase.KIND_NOT_SET -> jsonArray.put(JSONObject.NULL)
            }
        }
        return jsonArray
    }


}
