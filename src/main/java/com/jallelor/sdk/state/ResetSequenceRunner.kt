/*
 * Suspends until the owner's awaitReset returns, with no other steps.
 */
package com.jallelor.sdk.state

internal class ResetSequenceRunner(
    private val owner: SessionStateMachine
) {
    suspend fun run() {
        owner.awaitReset()
    }
}
