/*
 * Runs the owner's awaitSecond, then awaitSecondResult with the Result outcome, then awaitFourth,
 * one after another.
 */
package com.jallelor.sdk.state

internal class ResultSequenceRunner(
    private val owner: SessionStateMachine,
    private val event: SessionStateMachine.SideEffect.Result
) {
    suspend fun run() {
        owner.awaitSecond()
        owner.awaitSecondResult(event.outcome)
        owner.awaitFourth()
    }
}
