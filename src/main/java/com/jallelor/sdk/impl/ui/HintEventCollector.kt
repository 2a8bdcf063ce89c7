/*
 * Reacts to hint events on the main thread by moving the scan controller between liveness states,
 * driving the overlay view and triggering haptics. A finished feedback hint marks liveness as done
 * and plays the success vibration. An unfinished one shows the hint again and returns to scanning.
 */
package com.jallelor.sdk.impl.ui

import android.view.View
import com.jallelor.sdk.crypto.logD
import com.jallelor.sdk.feedback.Haptics
import com.jallelor.sdk.events.HintEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class HintEventCollector(private val scope: CoroutineScope, private val controller: ScanController) : FlowCollector<HintEvent> {
    override suspend fun emit(value: HintEvent) {
        scope.logD()
        value.toString()
        // Every branch touches views or controller state, so the whole dispatch runs on the main
        // dispatcher.
        withContext<Unit>(Dispatchers.Main) {
            when (value) {
                is HintEvent.FeedbackHintEvent -> if (value.finished) {
                    // The success callback runs first. Only then does the state move to
                    // LIVENESS_FINISH and the success vibration play.
                    controller.onHintSuccess().also {
                        controller.setState(ScanController.State.LIVENESS_FINISH)
                        controller.vibrator.vibrate(Haptics.Pattern.SUCCESS)
                    }
                } else {
                    controller.showHint().also {
                        controller.setState(ScanController.State.LIVENESS_SCAN)
                    }
                }
                is HintEvent.OverlayHintEvent -> {
                    // Visibility is set before the text, color, progress and alpha. Refresh comes
                    // last, so the overlay redraws with all the new values.
                    with(controller.binding.overlay) {
                        visibility = View.VISIBLE
                        showText(value.text)
                        showColor(value.color)
                        showProgress(value.progress)
                        showAlpha(value.alpha)
                        refresh()
                    }
                }
                is HintEvent.HideHintEvent -> controller.binding.overlay.visibility = View.GONE
                is HintEvent.WarningHintEvent -> controller.vibrator.vibrate(Haptics.Pattern.WARNING)
                is HintEvent.SupplementaryFrameHintEvent -> controller.setState(ScanController.State.LIVENESS_SUPPLEMENTARY_FRAME)
                is HintEvent.IdleHintEvent -> Unit
            }
        }
    }
}
