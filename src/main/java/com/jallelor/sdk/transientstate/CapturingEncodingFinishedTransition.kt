package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Handles an EncodingFinished event in the Capturing state: moves to the Processing state with the singleton StartProcessing effect and
 * no event data.
 */
internal class CapturingEncodingFinishedTransition(private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Capturing>) : (GraphState.Capturing, GraphEvent.EncodingFinished) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {

    /**
     * Encoding done means processing starts. The event is not read, so any data on it is dropped
     * here.
     */
    override fun invoke(state: GraphState.Capturing, event: GraphEvent.EncodingFinished): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
        return with(builder) { state.transitionTo(GraphState.Processing, GraphEffect.StartProcessing) }
    }
}
