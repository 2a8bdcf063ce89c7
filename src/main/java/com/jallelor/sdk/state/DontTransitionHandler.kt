/*
 * Handles Analyzed events in the Capturing state by keeping that state and attaching an Emit side
 * effect that wraps the event's quality value. Frame analysis results therefore leave the machine
 * as side effects rather than state changes.
 */
package com.jallelor.sdk.state

import com.tinder.StateMachine.Graph
import com.tinder.StateMachine.GraphBuilder

internal class DontTransitionHandler(
    private val definition: GraphBuilder<SessionStateMachine.State, SessionStateMachine.Event, SessionStateMachine.SideEffect>.StateDefinitionBuilder<SessionStateMachine.State.Capturing>
) : (SessionStateMachine.State.Capturing, SessionStateMachine.Event.Analyzed) -> Graph.State.TransitionTo<SessionStateMachine.State, SessionStateMachine.SideEffect> {
    override fun invoke(
        state: SessionStateMachine.State.Capturing,
        event: SessionStateMachine.Event.Analyzed
    ): Graph.State.TransitionTo<SessionStateMachine.State, SessionStateMachine.SideEffect> {
        return with(definition) {
            // Each Analyzed event produces a separate Emit, even when the state stays Capturing.
            state.dontTransition(
                sideEffect = SessionStateMachine.SideEffect.Emit(
                    event.quality
                )
            )
        }
    }
}
