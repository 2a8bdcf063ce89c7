package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Transition from [GraphState.ElseState] taken on an [GraphEvent.IfEvent].
 */
internal val IfEventTransition: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.ElseState>.() -> (GraphState.ElseState.(GraphEvent.IfEvent) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect>) =
    {
        { event -> transitionTo(GraphState.NewState, GraphEffect.ActorAction(event.value)) }
    }
