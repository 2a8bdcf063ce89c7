/*
 * Decides on each Tick in the Capturing state whether the session moves to Started with the Done
 * side effect or stays put. It reads readiness from the owner's options and its pending countdown.
 * It builds the result through the state definition builder it was given.
 */
package com.jallelor.sdk.state

import com.tinder.StateMachine.Graph
import com.tinder.StateMachine.GraphBuilder

internal class ConditionalTransitionHandler(
    private val owner: SessionStateMachine,
    private val definition: GraphBuilder<SessionStateMachine.State, SessionStateMachine.Event, SessionStateMachine.SideEffect>.StateDefinitionBuilder<SessionStateMachine.State.Capturing>
) : (SessionStateMachine.State.Capturing, SessionStateMachine.Event.Tick) -> Graph.State.TransitionTo<SessionStateMachine.State, SessionStateMachine.SideEffect> {
    override fun invoke(
        state: SessionStateMachine.State.Capturing,
        event: SessionStateMachine.Event.Tick
    ): Graph.State.TransitionTo<SessionStateMachine.State, SessionStateMachine.SideEffect> {
        // Moves on when the session is ready to start or the pending countdown has expired.
        val shouldComplete =
            owner.options.isReadyToStart() ||
                (owner.pendingCountdown()?.isExpired() == true)
        return with(definition) {
            if (shouldComplete) {
                state.transitionTo(
                    SessionStateMachine.State.Started,
                    SessionStateMachine.SideEffect.Done
                )
            } else {
                // No side effect is attached here, so a Tick that fails both checks is silent and
                // the next Tick re-evaluates.
                state.dontTransition()
            }
        }
    }
}
