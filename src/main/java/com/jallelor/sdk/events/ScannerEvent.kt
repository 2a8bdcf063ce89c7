/*
 * Wraps a scanner error in a sealed event type for collectors.
 */
package com.jallelor.sdk.events

import com.jallelor.sdk.core.exception.JalleLorException

sealed class ScannerEvent {
    class Error(val value: JalleLorException) : ScannerEvent()
}
