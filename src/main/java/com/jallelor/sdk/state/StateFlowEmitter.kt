/*
 * Forwards an Emit side effect's camera event to the owner's state flow.
 */
package com.jallelor.sdk.state

internal class StateFlowEmitter(
    private val owner: SessionStateMachine,
    private val event: SessionStateMachine.SideEffect.Emit
) {
    suspend fun run() {
        owner.stateFlow().emit(event.cameraEvent)
    }
}
