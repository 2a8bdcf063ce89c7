/*
 * Each call emits one countdown-complete overlay event into the view model's event stream.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.OverlayEvent
import kotlinx.coroutines.CoroutineScope

internal class EmitCountdownCompleteCoroutine(private val controller: ScanController) {
    suspend operator fun invoke(scope: CoroutineScope) {
        controller.viewModel.gpaViewEvents.emit(OverlayEvent.COUNTDOWN_COMPLETE)
    }
}
