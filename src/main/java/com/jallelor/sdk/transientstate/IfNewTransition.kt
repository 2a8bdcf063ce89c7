package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Handles a new event in the case state: moves to the new state and carries the event's value into
 * an else effect.
 */
internal class IfNewTransition(private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.CaseState>) : (GraphState.CaseState, GraphEvent.NewEvent) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {

    override fun invoke(state: GraphState.CaseState, event: GraphEvent.NewEvent): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
        // The effect passes event.value through unchanged; the target state is the shared
        // singleton, so no per-transition state is created.
        return with(builder) { state.transitionTo(GraphState.NewState.instance, GraphEffect.ElseEffect(event.value)) }
    }
}
