/*
 * Maps error message events from the view onto the state machine: an error fails the flow,
 * clearing the error sends ErrorCleared, and a retry is sent as a cancel by the user.
 */
package com.jallelor.sdk.transientstate

import com.jallelor.sdk.Actor
import com.jallelor.sdk.crypto.simpleNameOf
import com.jallelor.sdk.events.ErrorMessageEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ViewEventCollector(
    private val scope: CoroutineScope,
    private val machine: FlowMachine
) : FlowCollector<ErrorMessageEvent> {
    override suspend fun emit(value: ErrorMessageEvent) {
        // Log tag and message are built but not written anywhere.
        scope.simpleNameOf()
        "Received: view $value"
        // Retry has no event of its own: it becomes Canceled with Actor.USER, which in Initial
        // moves to Ended with a CancelConnecting effect for that actor.
        when (value) {
            is ErrorMessageEvent.Error -> machine.stateMachine.transition(GraphEvent.Failed(value.value))
            is ErrorMessageEvent.Cleared -> machine.stateMachine.transition(GraphEvent.ErrorCleared)
            is ErrorMessageEvent.Retry -> machine.stateMachine.transition(GraphEvent.Canceled(
                Actor.USER))
        }
    }

}
