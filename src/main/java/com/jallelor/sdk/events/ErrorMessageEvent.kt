package com.jallelor.sdk.events

import com.jallelor.sdk.core.exception.JalleLorException

/**
 * Error events from the capture screen.
 */
sealed class ErrorMessageEvent {
    class Error(val value: JalleLorException) : ErrorMessageEvent()
    object Cleared : ErrorMessageEvent()
    /**
     * The capture screen emits this when back is pressed, just before it finishes.
     */
    object Retry : ErrorMessageEvent()
}
