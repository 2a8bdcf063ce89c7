package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Handles a new event in the if state: moves to the new state and forwards the event's value in a
 * new effect.
 */
internal class NewNewTransition(private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.IfState>) : (GraphState.IfState, GraphEvent.NewEvent) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {

    override fun invoke(state: GraphState.IfState, event: GraphEvent.NewEvent): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
        return with(builder) { state.transitionTo(GraphState.NewState.instance, GraphEffect.NewEffect(event.value)) }
    }
}
