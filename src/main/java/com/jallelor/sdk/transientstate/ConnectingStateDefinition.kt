package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/** Registers the transitions leaving the Connecting state. */
internal class ConnectingStateDefinition : (StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Connecting>) -> Unit {

    /**
     * Registers one handler per event type; an event type not listed here is not handled by any
     * transition registered here for the Connecting state.
     */
    fun configure(builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Connecting>) {
        // on<T> matches by class, like Matcher.any in the other definitions; StreamConnected moves
        // on to Connected with SendClaim.
        builder.on<GraphEvent.StreamConnected>(
            ConnectingStreamConnectedTransition(builder)
        )
        builder.on<GraphEvent.Canceled>(
            ConnectingCanceledTransition(builder)
        )
        builder.on<GraphEvent.Failed>(
            ConnectingFailedTransition(builder)
        )
    }

    /**
     * Makes the instance usable as a definition block, so it can be passed straight to state(...)
     * in FlowMachine.
     */
    override fun invoke(builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Connecting>) {
        configure(builder)
    }

    /**
     * Shared stateless definition, so one instance serves every graph built.
     */
    companion object {
        val instance = ConnectingStateDefinition()
    }
}
