/*
 * Supplies the Capturing state's self-loop for progress updates, so any number of them can arrive
 * before another event leaves the state.
 */
package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Handles a ProgressReceived event without leaving the Capturing state; only the ReportProgress effect carries the
 * event's value.
 */
internal class CapturingProgressReceivedTransition(private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Capturing>) : (GraphState.Capturing, GraphEvent.ProgressReceived) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {

    override fun invoke(state: GraphState.Capturing, event: GraphEvent.ProgressReceived): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
        // dontTransition keeps the current Capturing state, so each update yields one
        // ReportProgress effect; for example, three updates give three effects while the state
        // stays Capturing.
        return with(builder) { state.dontTransition(GraphEffect.ReportProgress(event.value)) }
    }
}
