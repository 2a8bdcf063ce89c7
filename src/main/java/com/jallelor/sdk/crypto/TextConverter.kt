package com.jallelor.sdk.crypto

import java.text.Normalizer

internal object TextConverter {
    /** Plain ASCII for the wire: accents are taken off and other characters dropped. */
    fun convert(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKD).replace(Regex("[^\\x20-\\x7E]"), "")

    /**
     * coerceIn throws IllegalArgumentException when min is greater than max.
     */
    @JvmStatic
    fun clamp(value: Double, min: Double, max: Double): Double = value.coerceIn(min, max)
}
