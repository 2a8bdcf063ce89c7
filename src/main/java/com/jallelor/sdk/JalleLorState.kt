package com.jallelor.sdk

import com.jallelor.sdk.core.exception.JalleLorException

/**
 * The states that a capture session goes through, as the calling app sees them.
 */
sealed class JalleLorState {
    data object Connecting : JalleLorState()
    data object Connected : JalleLorState()

    /** Frames are being judged; [progress] runs from 0 to 1. */
    data class Processing(val progress: Double) : JalleLorState()
    data object Success : JalleLorState()

    /** The server judged the capture and refused it for [reason]. */
    data class Failure(val reason: FailureReason) : JalleLorState()
    /**
     * actor tells whether the user or the app ended the session early.
     */
    data class Canceled(val actor: Actor) : JalleLorState()
    /**
     * A fault of the session itself. This differs from Failure, where the server judged the
     * capture and refused it.
     */
    data class Error(val exception: JalleLorException) : JalleLorState()
}
