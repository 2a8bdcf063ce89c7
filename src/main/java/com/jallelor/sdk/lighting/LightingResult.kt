/*
 * Pairs a LightingState with the string resource of its hint. fromState picks that resource in a
 * when with no else branch, so every LightingState needs its own case here.
 */
package com.jallelor.sdk.lighting

import androidx.annotation.StringRes
import com.jallelor.sdk.R
import com.jallelor.sdk.events.LightingState

/**
 * The hint the screen shows for a LIVENESS state.
 */
class LightingResult(val state: LightingState, @StringRes val message: Int) {
    companion object {
        fun fromState(state: LightingState) = LightingResult(
            state,
            when (state) {
                LightingState.NO_FACE -> R.string.jallelor_hint_no_face
                LightingState.TOO_FAR -> R.string.jallelor_hint_too_far
                LightingState.TOO_CLOSE -> R.string.jallelor_hint_too_close
                LightingState.READY -> R.string.jallelor_hint_ready
                LightingState.FINISHED -> R.string.jallelor_hint_complete
            }
        )
    }
}
