package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Handles a Failed event in the Connecting state: moves to the Ended state and carries the event's value into
 * a FailConnecting effect.
 */
internal class ConnectingFailedTransition(private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Connecting>) : (GraphState.Connecting, GraphEvent.Failed) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {

    /**
     * Same FailConnecting effect as the Initial and Connected Failed handlers, so a failure before
     * the claim yields one effect type whichever of those states it came from.
     */
    override fun invoke(state: GraphState.Connecting, event: GraphEvent.Failed): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
        // The effect passes event.value through unchanged; the target state is the shared
        // singleton, so no per-transition state is created.
        return with(builder) { state.transitionTo(GraphState.Ended, GraphEffect.FailConnecting(event.value)) }
    }
}
