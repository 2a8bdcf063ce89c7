package com.jallelor.sdk.state

import com.jallelor.sdk.ui.CaptureEvent
import com.jallelor.sdk.ui.ProgressEvent

internal class SharedFlowEmitter(
    private val owner: SessionStateMachine,
    private val event: SessionStateMachine.SideEffect.Progress
) {
    /**
     * Publishes progress first, then Complete, so collectors see the final progress before
     * completion.
     */
    suspend fun run() {
        owner.progressFlow().emit(
            ProgressEvent(
                frameCounter = event.progress.frameCounter,
                timeoutMillis = event.progress.timeoutMillis,
                lighting = event.progress.lightingState
            )
        )
        // Complete is emitted only once the progress reports it is complete.
        if (event.progress.isComplete) {
            owner.captureFlow().emit(CaptureEvent.Complete)
        }
    }
}
