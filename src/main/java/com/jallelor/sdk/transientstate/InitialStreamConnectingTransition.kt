package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Transition from [GraphState.Initial] taken on a [GraphEvent.StreamConnecting].
 */
internal val InitialStreamConnectingTransition: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Initial>.() -> (GraphState.Initial.(GraphEvent.StreamConnecting) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect>) =
    {
        { _ -> transitionTo(GraphState.Connecting, GraphEffect.ResetStream) }
    }
