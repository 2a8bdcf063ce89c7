/*
 * Handles Countdown events in the Capturing state without leaving it, attaching a Hold side effect
 * that carries the event's outcome. The result is built through the state definition builder
 * passed in at construction, so it must be registered on that same builder.
 */
package com.jallelor.sdk.state

import com.tinder.StateMachine.Graph
import com.tinder.StateMachine.GraphBuilder

internal class DontTransitionForEventHandler(
    private val definition: GraphBuilder<SessionStateMachine.State, SessionStateMachine.Event, SessionStateMachine.SideEffect>.StateDefinitionBuilder<SessionStateMachine.State.Capturing>
) : (SessionStateMachine.State.Capturing, SessionStateMachine.Event.Countdown) -> Graph.State.TransitionTo<SessionStateMachine.State, SessionStateMachine.SideEffect> {
    override fun invoke(
        state: SessionStateMachine.State.Capturing,
        event: SessionStateMachine.Event.Countdown
    ): Graph.State.TransitionTo<SessionStateMachine.State, SessionStateMachine.SideEffect> {
        return with(definition) {
            // The outcome is passed into Hold unchanged, so every Countdown yields its own Hold.
            state.dontTransition(
                sideEffect = SessionStateMachine.SideEffect.Hold(event.outcome)
            )
        }
    }
}
