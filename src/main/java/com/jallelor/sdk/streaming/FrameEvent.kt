/*
 * The events the streamer reports back to the session, from connecting through claim, progress and
 * result to disconnect or completion. Only ClaimReceived, Progress, Result and Error carry a
 * value.
 */
package com.jallelor.sdk.streaming

import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.result.ProcessResult

/**
 * What the streamer reports to the session.
 */
sealed class FrameEvent {
    data object Connecting : FrameEvent()
    data object Connected : FrameEvent()
    data class ClaimReceived(val value: ClaimResponse) : FrameEvent()
    data class Progress(val value: Double) : FrameEvent()
    data class Result(val value: ProcessResult) : FrameEvent()
    data class Error(val value: JalleLorException) : FrameEvent()
    data object Disconnected : FrameEvent()
    data object Completed : FrameEvent()
}
