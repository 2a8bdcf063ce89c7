package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/** Registers the transitions leaving the Capturing state. */
internal class CapturingStateDefinition : (StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Capturing>) -> Unit {

    /**
     * The Capturing state accepts six event types. ProgressReceived is the only one that stays put, EncodingFinished is the only
     * one reaching the Processing state, and the rest end in the Ended state.
     */
    fun configure(builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Capturing>) {
        // Each event type is registered once. An event not listed here is an invalid transition in
        // Capturing, and the state stays as it is.
        builder.on<GraphEvent.EncodingFinished>(
            CapturingEncodingFinishedTransition(builder)
        )
        builder.on<GraphEvent.ProgressReceived>(
            CapturingProgressReceivedTransition(builder)
        )
        builder.on<GraphEvent.ErrorCleared>(
            CapturingErrorClearedTransition(builder)
        )
        builder.on<GraphEvent.Canceled>(
            CapturingCanceledTransition(builder)
        )
        builder.on<GraphEvent.Failed>(
            CapturingFailedTransition(builder)
        )
        builder.on<GraphEvent.ResultReceived>(
            CapturingResultReceivedTransition(builder)
        )
    }

    /**
     * invoke lets the shared instance be handed over wherever a state definition lambda is
     * expected.
     */
    override fun invoke(builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Capturing>) {
        configure(builder)
    }

    /**
     * Stateless, so one shared instance serves every graph.
     */
    companion object {
        val instance = CapturingStateDefinition()
    }
}
