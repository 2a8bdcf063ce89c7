package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Handles a do event in the if state: moves to the do state with the singleton catch effect,
 * dropping any event data.
 */
internal class NewDoTransition(private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.IfState>) : (GraphState.IfState, GraphEvent.DoEvent) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {

    override fun invoke(state: GraphState.IfState, event: GraphEvent.DoEvent): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
        // Unlike the other transitions, no value is carried from the event into the effect.
        return with(builder) { state.transitionTo(GraphState.DoState.instance, GraphEffect.CatchEffect.instance) }
    }
}
