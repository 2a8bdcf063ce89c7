package com.jallelor.sdk.state

import com.tinder.StateMachine

internal object StateConfigurator {

    /**
     * Configures a Running state to:
     * - Emit a Progress effect on each Tick event
     * - Emit a Result effect on a Finish event, staying in the same state
     */
    fun configureStates(
        stateBuilder: StateMachine.GraphBuilder<SessionStateMachine.State, SessionStateMachine.Event, SessionStateMachine.SideEffect>.StateDefinitionBuilder<SessionStateMachine.State.Running>
    ) {
        // Ticks keep the machine in Running and only forward the event as a Progress effect.
        stateBuilder.on<SessionStateMachine.Event.Tick> {
            with(stateBuilder) { dontTransition(SessionStateMachine.SideEffect.Progress(it)) }
        }
        // Finish also stays in Running; leaving it is up to whatever handles the Result effect.
        stateBuilder.on<SessionStateMachine.Event.Finish> {
            with(stateBuilder) { dontTransition(SessionStateMachine.SideEffect.Result(it.reason)) }
        }
    }
}
