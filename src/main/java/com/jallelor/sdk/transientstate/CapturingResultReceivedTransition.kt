package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Handles a ResultReceived event in the Capturing state: moves to the Ended state, forwarding the value in a FinishCapturing
 * effect.
 */
internal class CapturingResultReceivedTransition(private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Capturing>) : (GraphState.Capturing, GraphEvent.ResultReceived) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {

    /**
     * Same target as Canceled and Failed; only the FinishCapturing effect, carrying the result,
     * sets a result apart.
     */
    override fun invoke(state: GraphState.Capturing, event: GraphEvent.ResultReceived): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
        return with(builder) { state.transitionTo(GraphState.Ended, GraphEffect.FinishCapturing(event.value)) }
    }
}
