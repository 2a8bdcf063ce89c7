package com.jallelor.sdk.crypto

internal fun isWithinTolerance(a: Double?, b: Double?, tolerance: Double): Boolean {
    return when {
        // Only a exceeding b is measured; any a below b passes, however far apart.
        a != null && b != null -> a - b <= tolerance
        // Two missing values count as matching; exactly one missing never does.
        a == null && b == null -> true
        else -> false
    }
}
