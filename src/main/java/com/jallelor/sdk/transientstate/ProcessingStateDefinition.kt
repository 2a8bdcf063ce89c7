package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine

/**
 * Definition of [GraphState.Processing] in the [StateMachine] of [FlowMachine].
 */
internal object ProcessingStateDefinition {

    /**
     * Registers the events handled in [GraphState.Processing] and the transition each one takes.
     */
    fun configure(state: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Processing>) {
        // Each handler matches by event class, so any instance of that type fires it whatever its
        // payload.
        with(state) {
            // ResultReceived, Canceled and Failed each move to Ended with their own effect.
            on(StateMachine.Matcher.any(GraphEvent.ResultReceived::class.java), ProcessingResultReceivedTransition())
            // Each transition value is a lambda with the builder as receiver; calling it inside
            // with(state) binds transitionTo to this definition.
            on(StateMachine.Matcher.any(GraphEvent.Canceled::class.java), ProcessingCanceledTransition())
            // FailProcessing rather than FailConnecting, so a failure here yields the
            // processing-phase effect.
            on(StateMachine.Matcher.any(GraphEvent.Failed::class.java), ProcessingFailedTransition())
            // ProgressReceived leaves the state unchanged and only emits ReportProgress.
            on(StateMachine.Matcher.any(GraphEvent.ProgressReceived::class.java), ProcessingProgressReceivedTransition())
        }
    }

}
