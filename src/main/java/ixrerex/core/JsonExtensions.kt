package ixrerex.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads every element in index order, so the result has the same length and order as the array; an
 * empty array gives an empty list.
 */
fun <T> JSONArray.mapToList(convertFunction: (Any) -> T): List<T> =
    (0 until length()).map { get(it) }.map(convertFunction)

fun JSONObject.putIfNotBlank(name: String?, value: String?) {
    // Both the key and the value must be non-blank, otherwise nothing is written.
    if (!name.isNullOrBlank() && !value.isNullOrBlank()) {
        put(name, value)
    }
}

/**
 * Extracts enum value from JSONObject.
 *
 * @param key [String] - the key to extract enum value from given JSON object
 * @param default (T) - default value to return in case of errors
 *
 * @return [T] - extracted enum value.
 */
fun <T : Enum<T>> JSONObject.optEnum(key: String, default: T): T {
    val enumString = optString(key, "")
    if (enumString.isEmpty()) return default

    // Matches the exact constant name, case-sensitive; an unknown name falls back to the default.
    return default.javaClass.enumConstants?.find { it.name == enumString } ?: default
}
