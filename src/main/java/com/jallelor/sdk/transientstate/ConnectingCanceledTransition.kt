package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Handles a Canceled event in the Connecting state: moves to the Ended state and forwards the event's value in
 * a CancelConnecting effect.
 */
internal class ConnectingCanceledTransition(private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Connecting>) : (GraphState.Connecting, GraphEvent.Canceled) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {

    /**
     * The actor goes into CancelConnecting, the same effect type that Initial's Canceled handler
     * produces, so a cancel before or during connecting yields one effect type.
     */
    override fun invoke(state: GraphState.Connecting, event: GraphEvent.Canceled): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
        // Same target as the Failed event from this state; only the effect type tells the two apart
        // downstream.
        return with(builder) { state.transitionTo(GraphState.Ended, GraphEffect.CancelConnecting(event.value)) }
    }
}
