/*
 * Registers three Capturing-state handlers on one builder. Analyzed and Countdown keep the state
 * but attach side effects, and Tick may move to Started. Each handler receives this same builder
 * because it creates its transitions through it.
 */
package com.jallelor.sdk.state

import com.tinder.StateMachine.GraphBuilder

internal class StateDefinitionConfigurer(private val owner: SessionStateMachine) {
    fun defineStates(
        definition: GraphBuilder<SessionStateMachine.State, SessionStateMachine.Event, SessionStateMachine.SideEffect>.StateDefinitionBuilder<SessionStateMachine.State.Capturing>
    ) {
        definition.on<SessionStateMachine.Event.Analyzed>(DontTransitionHandler(definition))

        definition.on<SessionStateMachine.Event.Countdown>(DontTransitionForEventHandler(definition))

        definition.on<SessionStateMachine.Event.Tick>(ConditionalTransitionHandler(owner, definition))
    }
}
