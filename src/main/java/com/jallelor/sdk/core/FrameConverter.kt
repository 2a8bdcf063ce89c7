package com.jallelor.sdk.core

import com.jallelor.sdk.events.QualityState
import com.jallelor.sdk.frame.FrameResult

/**
 * Status null and quality 0.5 give "0.50" in an English locale; both null give an empty string.
 */
object FrameConverter {
    fun convert(result: FrameResult) = QualityState(result.status, result.quality, result.faceFound)

    /** The text the screen shows for a state. */
    fun convert(state: QualityState) = "${state.status.orEmpty()} ${state.quality?.let { "%.2f".format(it) }.orEmpty()}".trim()
}
