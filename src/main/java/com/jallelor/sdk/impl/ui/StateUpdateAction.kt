/*
 * Reacts to a result event: an active UI state shows the overlay, and an inactive one resets the
 * controller.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.ResultEvent
import kotlinx.coroutines.CoroutineScope

internal class StateUpdateAction(
    private val state: ResultEvent,
    private val scanController: ScanController
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val resultEvent = state
        // Any other ResultEvent subtype falls through both checks and does nothing.
        if (resultEvent is ResultEvent.UiStateActive) {
            scanController.overlayVisibleFlow.emit(true)
        } else if (resultEvent is ResultEvent.UiStateInactive) {
            scanController.resetState()
        }
    }
}
