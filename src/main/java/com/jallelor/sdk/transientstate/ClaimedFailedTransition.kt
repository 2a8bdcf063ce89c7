package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Handles a Failed event in the Claimed state: moves to the Ended state and forwards the event's value in a
 * FailCapturing effect.
 */
internal class ClaimedFailedTransition(private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Claimed>) : (GraphState.Claimed, GraphEvent.Failed) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {

    /**
     * A failure before capture starts ends the session; the event's value goes unchanged into
     * FailCapturing.
     */
    override fun invoke(state: GraphState.Claimed, event: GraphEvent.Failed): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
        return with(builder) { state.transitionTo(GraphState.Ended, GraphEffect.FailCapturing(event.value)) }
    }
}
