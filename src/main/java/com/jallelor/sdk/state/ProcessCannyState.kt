/*
 * Converts the stored FrameResult with FrameConverter when run is called, then sends it to the
 * owner's state machine as an Analyzed event.
 */
package com.jallelor.sdk.state

import com.jallelor.sdk.core.FrameConverter
import com.jallelor.sdk.frame.FrameResult

internal class ProcessCannyState(
    private val owner: SessionStateMachine,
    private val cannyState: FrameResult
) {
    fun run() {
        owner.stateMachine.transition(
            SessionStateMachine.Event.Analyzed(FrameConverter.convert(cannyState))
        )
    }
}
