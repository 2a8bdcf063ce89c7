package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.Actor
import com.tinder.StateMachine

/**
 * Handles an ErrorCleared event in the Capturing state: moves to the Ended state with a CancelCapturing effect.
 */
internal class CapturingErrorClearedTransition(private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Capturing>) : (GraphState.Capturing, GraphEvent.ErrorCleared) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {

    /**
     * Clearing an error while capturing ends the session as a cancel: handlers get
     * CancelCapturing, not FailCapturing, and cannot tell it from a user cancel.
     */
    override fun invoke(state: GraphState.Capturing, event: GraphEvent.ErrorCleared): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
        // The actor is always USER here; nothing is read from the ErrorCleared event.
        return with(builder) { state.transitionTo(GraphState.Ended, GraphEffect.CancelCapturing(Actor.USER)) }
    }
}
