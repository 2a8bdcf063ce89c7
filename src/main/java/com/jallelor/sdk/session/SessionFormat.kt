package com.jallelor.sdk.session

import com.jallelor.sdk.core.exception.JalleLorException

/**
 * Formats [this] exception to a [String].
 *
 * @return the formatted exception.
 */
internal fun JalleLorException.formatException(): String {
    // Produces text such as "Exception: SomeException reason", using the simple class name.
    return "Exception: ${this::class.java.simpleName} $reason"
}

/**
 * Formats [this] [Double] to a [String].
 *
 * @return the formatted [Double].
 */
internal fun Double.format() = String.format("%.2f", this)
