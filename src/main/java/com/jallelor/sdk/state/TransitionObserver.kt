/*
 * Starts the side effect of each valid state machine transition. onTransition launches a coroutine
 * in the controller's scope, which starts one runner for the effect type in its own child
 * coroutine. Done and a missing effect start nothing.
 */
package com.jallelor.sdk.state

import com.jallelor.sdk.crypto.simpleNameOf
import com.tinder.StateMachine
import kotlinx.coroutines.launch

/**
 * Observer that reacts to state machine transitions and launches side effects.
 */
internal class TransitionObserver(
    private val builder: StateMachine.GraphBuilder<SessionStateMachine.State, SessionStateMachine.Event, SessionStateMachine.SideEffect>,
    private val controller: SessionStateMachine
) {

    fun onTransition(
        transition: StateMachine.Transition<out SessionStateMachine.State, out SessionStateMachine.Event, out SessionStateMachine.SideEffect>
    ) {
        // An invalid transition carries no side effect, so it returns here.
        val valid = transition as? StateMachine.Transition.Valid<*, *, *> ?: return
        // The cast allows null, which the first branch below handles.
        val effect = valid.sideEffect as SessionStateMachine.SideEffect?

        // Parts of the transition's debug description; nothing is logged
        builder.simpleNameOf()
        valid.toState.toString()
        effect.toString()

        // The runners run asynchronously, so onTransition returns before they finish, and runners
        // from successive transitions can run at the same time.
        controller.launch {
            when (effect) {
                null -> Unit
                is SessionStateMachine.SideEffect.Done -> Unit
                is SessionStateMachine.SideEffect.Hold -> launch { TransitionSequenceRunner(controller, effect).run() }
                is SessionStateMachine.SideEffect.Result -> launch { ResultSequenceRunner(controller, effect).run() }
                is SessionStateMachine.SideEffect.Emit -> launch { StateFlowEmitter(controller, effect).run() }
                is SessionStateMachine.SideEffect.Reset -> launch { ResetSequenceRunner(controller).run() }
                is SessionStateMachine.SideEffect.Progress -> launch { SharedFlowEmitter(controller, effect).run() }
            }
        }
    }
}
