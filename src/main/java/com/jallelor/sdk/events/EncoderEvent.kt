package com.jallelor.sdk.events

import com.jallelor.sdk.core.exception.JalleLorException

/**
 * Events of the encoder; collectors handle the subtypes they know and drop the rest.
 */
abstract class EncoderEvent {
    /**
     * ReadyEvent and DrainedEvent carry no data, so one object serves every emission.
     */
    object ReadyEvent : EncoderEvent()
    object DrainedEvent : EncoderEvent()
    class ErrorEvent(val value: JalleLorException) : EncoderEvent()
}
