package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Handles an if event in the do state: moves to the new state, forwarding the value in a for
 * effect.
 */
internal class TryIfTransition(private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.DoState>) : (GraphState.DoState, GraphEvent.IfEvent) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {

    override fun invoke(state: GraphState.DoState, event: GraphEvent.IfEvent): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
        return with(builder) { state.transitionTo(GraphState.NewState.instance, GraphEffect.ForEffect(event.value)) }
    }
}
