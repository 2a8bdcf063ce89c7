package com.jallelor.sdk.core.exception

/**
 * Base of the errors that end a session; [reason] is what the app is told.
 */
open class JalleLorException(val reason: String, cause: Throwable? = null) : Exception(reason, cause)
