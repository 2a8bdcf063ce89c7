package com.jallelor.sdk.transientstate

import com.jallelor.sdk.crypto.simpleNameOf
import com.jallelor.sdk.events.EncoderEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns encoder events from a flow into state machine events; a ready encoder becomes ForEvent and
 * an encoder error becomes NewEvent.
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
            is EncoderEvent.ReadyEvent -> machine.stateMachine.transition(GraphEvent.ForEvent)
            is EncoderEvent.ErrorEvent -> machine.stateMachine.transition(GraphEvent.NewEvent(value.value))
        }
    }
}
