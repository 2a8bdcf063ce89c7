package com.jallelor.sdk.transientstate

import com.jallelor.sdk.crypto.simpleNameOf
import com.jallelor.sdk.events.EncoderEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns encoder events from a flow into state machine events; a ready encoder becomes EncodingFinished and
 * an encoder error becomes Failed.
 */
internal class EncoderEventCollector(
    private val scope: CoroutineScope,
    private val machine: FlowMachine
) : FlowCollector<EncoderEvent> {

    override suspend fun emit(value: EncoderEvent) {
        // Log tag and message are built but not written anywhere.
        scope.simpleNameOf()
        "Received: encoder $value"
        when (value) {
            is EncoderEvent.ReadyEvent -> machine.stateMachine.transition(GraphEvent.EncodingFinished)
            is EncoderEvent.ErrorEvent -> machine.stateMachine.transition(GraphEvent.Failed(value.value))
        }
    }
}
