package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/** Registers the transitions leaving the Claimed state. */
internal class ClaimedStateDefinition : (StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Claimed>) -> Unit {

    /**
     * Three events leave the Claimed state; PreviewStarted is the only one not ending in the Ended state, and other
     * event types get no transition here.
     */
    fun configure(builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Claimed>) {
        // Events with no handler here, such as ProgressReceived or ResultReceived, are invalid in
        // Claimed and leave the state as it is.
        builder.on<GraphEvent.PreviewStarted>(
            ClaimedPreviewStartedTransition(builder)
        )
        builder.on<GraphEvent.Canceled>(
            ClaimedCanceledTransition(builder)
        )
        builder.on<GraphEvent.Failed>(
            ClaimedFailedTransition(builder)
        )
    }

    /**
     * invoke lets this object stand in for a state definition lambda.
     */
    override fun invoke(builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Claimed>) {
        configure(builder)
    }

    /**
     * Stateless, so a single shared instance is enough.
     */
    companion object {
        val instance = ClaimedStateDefinition()
    }
}
