package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Handling of a [GraphEvent.ProgressReceived] in [GraphState.Processing]: the state stays, only the side effect is emitted.
 */
internal val ProcessingProgressReceivedTransition: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Processing>.() -> (GraphState.Processing.(GraphEvent.ProgressReceived) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect>) =
    {
        { event -> dontTransition(GraphEffect.ReportProgress(event.value)) }
    }
