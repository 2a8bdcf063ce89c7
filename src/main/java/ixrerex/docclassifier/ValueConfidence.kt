/*
 * A serializable pair of value and confidence. map and toString give both as strings, and toString
 * produces JSON-style fields without braces.
 */
package ixrerex.docclassifier

import java.io.Serializable

data class ValueConfidence(
    val value: String,
    val confidence: Float
) : Serializable {

    val map: Map<String, String>
        get() = mapOf<String, String>(
            "confidence" to confidence.toString(),
            "value" to value
        )

    override fun toString(): String =
        "\"confidence\":\"$confidence\", \"value\":\"$value\""
}
