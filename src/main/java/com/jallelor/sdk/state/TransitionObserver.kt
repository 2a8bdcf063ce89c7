package com.jallelor.sdk.state

import com.jallelor.sdk.crypto.simpleNameOf
import com.tinder.StateMachine
import kotlinx.coroutines.launch

/**
 * Observer that reacts to state machine transitions and launches side effects.
 */
internal class TransitionObserver(
    private val builder: StateMachine.GraphBuilder<FlashController.State, FlashController.Event, FlashController.Effect>,
    private val controller: FlashController
) {

    fun onTransition(
        transition: StateMachine.Transition<out FlashController.State, out FlashController.Event, out FlashController.Effect>
    ) {
        // Invalid transitions carry no side effect, so nothing is launched for them.
        val valid = transition as? StateMachine.Transition.Valid<*, *, *> ?: return
        val effect = valid.sideEffect as FlashController.Effect?

        // Parts of the transition's debug description; nothing is logged
        builder.simpleNameOf()
        valid.toState.toString()
        effect.toString()

        // Each effect runs in its own child coroutine of the controller's scope, so onTransition
        // returns without waiting for the work to finish.
        controller.launch {
            when (effect) {
                // A valid transition with no side effect launches nothing.
                null -> Unit
                is FlashController.Effect.Start -> launch { TransitionSequenceRunner(controller, effect).run() }
                is FlashController.Effect.Finished -> launch { ResultSequenceRunner(controller, effect).run() }
                is FlashController.Effect.Stop -> launch { StateFlowEmitter(controller, effect).run() }
                is FlashController.Effect.Reset -> launch { ResetSequenceRunner(controller).run() }
                is FlashController.Effect.Tick -> launch { SharedFlowEmitter(controller, effect).run() }
            }
        }
    }
}
