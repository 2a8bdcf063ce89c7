package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Transition from [GraphState.Processing] taken on a [GraphEvent.Canceled].
 */
internal val ProcessingCanceledTransition: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Processing>.() -> (GraphState.Processing.(GraphEvent.Canceled) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect>) =
    {
        { event -> transitionTo(GraphState.Ended, GraphEffect.CancelProcessing(event.value)) }
    }
