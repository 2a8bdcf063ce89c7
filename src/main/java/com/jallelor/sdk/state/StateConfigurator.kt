package com.jallelor.sdk.state

import com.tinder.StateMachine

internal object StateConfigurator {

    /**
     * Configures a Running state to:
     * - Emit a Tick effect on each Tick event
     * - Emit a Finished effect on a Finish event, staying in the same state
     */
    fun configureStates(
        stateBuilder: StateMachine.GraphBuilder<FlashController.State, FlashController.Event, FlashController.Effect>.StateDefinitionBuilder<FlashController.State.Running>
    ) {
        // Ticks keep the machine in Running and only forward the event as a Tick effect.
        stateBuilder.on<FlashController.Event.Tick> {
            with(stateBuilder) { dontTransition(FlashController.Effect.Tick(it)) }
        }
        // Finish also stays in Running; leaving it is up to whatever handles the Finished effect.
        stateBuilder.on<FlashController.Event.Finish> {
            with(stateBuilder) { dontTransition(FlashController.Effect.Finished(it.reason)) }
        }
    }
}
