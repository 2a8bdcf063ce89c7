/*
 * Forwards scanner errors into the state machine as Failed events; other scanner event kinds cause
 * no transition.
 */
package com.jallelor.sdk.transientstate

import com.jallelor.sdk.crypto.simpleNameOf
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ScannerEventCollector(
    private val scope: CoroutineScope,
    private val machine: FlowMachine
) : FlowCollector<ScannerEvent> {
    override suspend fun emit(value: ScannerEvent) {
        // Log tag and message are built but not written anywhere.
        scope.simpleNameOf()
        "Received: scanner $value"
        // Only Error is matched, and its value becomes the Failed payload, which in Processing is
        // one of the events that end the graph.
        when (value) {
            is ScannerEvent.Error -> machine.stateMachine.transition(GraphEvent.Failed(value.value))
        }
    }

}
