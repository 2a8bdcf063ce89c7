/*
 * Forwards camera errors into the state machine as Failed events; other camera event kinds cause
 * no transition.
 */
package com.jallelor.sdk.transientstate

import com.jallelor.sdk.crypto.simpleNameOf
import com.jallelor.sdk.events.CameraEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class CameraEventCollector(
    private val scope: CoroutineScope,
    private val machine: FlowMachine
) : FlowCollector<CameraEvent> {

    override suspend fun emit(value: CameraEvent) {
        // Log tag and message are built but not written anywhere.
        scope.simpleNameOf()
        "Received: camera $value"
        // Only Error is matched, and its value becomes the Failed payload, which in Initial ends
        // the graph with FailConnecting.
        when (value) {
            is CameraEvent.Error -> machine.stateMachine.transition(GraphEvent.Failed(value.value))
        }
    }
}
