package com.jallelor.sdk.state

import com.jallelor.sdk.canny.CannyState
import com.jallelor.sdk.ui.FrameConverter

/**
 * Turns one canny analysis result into an Analyzed event for the session state machine.
 */
internal class ProcessCannyState(
    private val owner: SessionStateMachine,
    private val cannyState: CannyState
) {
    fun run() {
        owner.stateMachine.transition(
            SessionStateMachine.Event.Analyzed(FrameConverter.convert(cannyState))
        )
    }
}
