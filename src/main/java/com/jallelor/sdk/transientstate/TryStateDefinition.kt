package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/** Registers the transitions leaving the do state. */
internal class TryStateDefinition : (StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.DoState>) -> Unit {

    /**
     * The do state accepts six event types. Goto is the only one that stays put, for is the only
     * one reaching the else state, and the rest end in the new state.
     */
    fun configure(builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.DoState>) {
        builder.on<GraphEvent.ForEvent>(
            TryDoTransition(builder)
        )
        builder.on<GraphEvent.GotoEvent>(
            TryGotoTransition(builder)
        )
        builder.on<GraphEvent.BreakEvent>(
            TryBreakTransition(builder)
        )
        builder.on<GraphEvent.IfEvent>(
            TryIfTransition(builder)
        )
        builder.on<GraphEvent.NewEvent>(
            TryNewTransition(builder)
        )
        builder.on<GraphEvent.ThisEvent>(
            TryThisTransition(builder)
        )
    }

    override fun invoke(builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.DoState>) {
        configure(builder)
    }

    /**
     * Stateless, so one shared instance serves every graph.
     */
    companion object {
        val instance = TryStateDefinition()
    }
}
