/*
 * Runs the owner's four await steps in order, passing the Hold outcome to the first and third.
 */
package com.jallelor.sdk.state

internal class TransitionSequenceRunner(
    private val owner: SessionStateMachine,
    private val event: SessionStateMachine.SideEffect.Hold
) {
    suspend fun run() {
        owner.awaitFirst(event.outcome)
        owner.awaitSecond()
        owner.awaitThird(event.outcome)
        owner.awaitFourth()
    }
}
