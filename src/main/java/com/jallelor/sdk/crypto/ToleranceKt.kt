/*
 * Compares nullable doubles within an absolute tolerance. Two nulls count as equal, and exactly
 * one null counts as unequal.
 */
package com.jallelor.sdk.crypto

import kotlin.math.abs

internal fun isWithinTolerance(a: Double?, b: Double?, tolerance: Double): Boolean {
    return when {
        // The distance either way is measured.
        a != null && b != null -> abs(a - b) <= tolerance
        a == null && b == null -> true
        else -> false
    }
}
