package ixrerex.liveness

import com.ixrerex.core.extraction.ExtractionUpdateState

/**
 * The liveness states whose durations are reported; [value] is the update state that starts each,
 * none for NO_FACE, which is set by [LivenessAnalytics.markNoFace].
 */
internal enum class AnalyticsState(val value: Int?) {
    TOO_NEAR(ExtractionUpdateState.tooClose),
    TOO_FAR(ExtractionUpdateState.moveCloser),
    HOLD_STILL(ExtractionUpdateState.holdStill),
    NO_FACE(null);

    companion object {
        /**
         * Unlisted states give null, and NO_FACE never matches since its value is null.
         */
        fun fromValue(value: Int): AnalyticsState? = values().firstOrNull { it.value == value }
    }
}
