/*
 * Maps overlay events to session actions. READY schedules a delayed countdown completion in the
 * given scope, but only if the options report ready. Tap-to-start and countdown-complete signal
 * completion immediately, and other events are ignored.
 */
package com.jallelor.sdk.state

import com.jallelor.sdk.events.OverlayEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Bridge from UI overlay events to the session.
 */
internal class StateEventCollector(
    private val owner: SessionStateMachine,
    private val scope: CoroutineScope
) : FlowCollector<OverlayEvent> {
    override suspend fun emit(event: OverlayEvent) {
        when (event) {
            OverlayEvent.READY -> {
                if (owner.options.isReadyToStart()) {
                    // Launched so that emit returns without waiting out the three-second delay.
                    scope.launch {
                        CountdownDelayAction(owner).run()
                    }
                }
            }
            OverlayEvent.TAP_TO_START -> owner.startCountdownComplete()
            OverlayEvent.COUNTDOWN_COMPLETE -> owner.startCountdownComplete()
            else -> {}
        }
    }
}
