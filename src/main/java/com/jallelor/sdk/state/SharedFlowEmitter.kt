/*
 * Publishes a ProgressEvent built from a Progress side effect to the owner's progress flow,
 * mapping duration to max and currentColor to message. When progress reaches 1, it also emits
 * Finished on the capture flow.
 */
package com.jallelor.sdk.state

import com.jallelor.sdk.events.CaptureEvent
import com.jallelor.sdk.events.ProgressEvent

internal class SharedFlowEmitter(
    private val owner: SessionStateMachine,
    private val event: SessionStateMachine.SideEffect.Progress
) {
    suspend fun run() {
        owner.progressFlow().emit(
            ProgressEvent(
                progress = event.progress.progress,
                max = event.progress.duration,
                message = event.progress.currentColor
            )
        )
        // Finished is emitted only once the progress reports it is complete.
        if (event.progress.progress >= 1f) {
            // Sent after the progress emit, so collectors see the last progress first; a value
            // such as 1.2 also triggers it.
            owner.captureFlow().emit(CaptureEvent.Finished)
        }
    }
}
