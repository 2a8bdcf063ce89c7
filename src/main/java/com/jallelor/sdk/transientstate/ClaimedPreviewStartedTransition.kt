package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Handles a PreviewStarted event in the Claimed state: moves to the Capturing state with the singleton StartCapture effect,
 * dropping any event data.
 */
internal class ClaimedPreviewStartedTransition(private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Claimed>) : (GraphState.Claimed, GraphEvent.PreviewStarted) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {

    /**
     * PreviewStarted is the only way from Claimed into Capturing.
     */
    override fun invoke(state: GraphState.Claimed, event: GraphEvent.PreviewStarted): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
        // Unlike the other transitions, no value is carried from the event into the effect.
        return with(builder) { state.transitionTo(GraphState.Capturing, GraphEffect.StartCapture) }
    }
}
