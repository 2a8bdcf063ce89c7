/*
 * Suspends three seconds, then reports the start countdown complete to the owner.
 */
package com.jallelor.sdk.state

import kotlinx.coroutines.delay

internal class CountdownDelayAction(
    private val owner: SessionStateMachine
) {
    suspend fun run() {
        delay(3_000)
        owner.startCountdownComplete()
    }
}
