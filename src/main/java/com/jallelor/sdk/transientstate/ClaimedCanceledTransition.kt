package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Handles a Canceled event in the Claimed state: moves to the Ended state, forwarding the value in a CancelCapturing
 * effect.
 */
internal class ClaimedCanceledTransition(private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Claimed>) : (GraphState.Claimed, GraphEvent.Canceled) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {

    /**
     * The event's value goes unchanged into CancelCapturing, the same effect a cancel during
     * Capturing gives.
     */
    override fun invoke(state: GraphState.Claimed, event: GraphEvent.Canceled): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
        return with(builder) { state.transitionTo(GraphState.Ended, GraphEffect.CancelCapturing(event.value)) }
    }
}
