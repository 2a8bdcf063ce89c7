package com.ixrerex.core.models

import com.ixrerex.core.model.StaticModel

/**
 * The session's settings; the defaults hold until the app sets them.
 */
class SettingsModel : StaticModel {
    var isAnalyticsEnabled: Boolean = true

    /** How long each frame-rate sample of the document finder lasts. */
    var docFinderSamplingTimeInMs: Long = 1_000L

    /** Frames per second below which a sample counts as a violation. */
    var docFinderFrameRateThreshold: Long = 4L

    /** Violations after which the document finder falls back. */
    var docFinderViolationLimit: Int = 3

    /**
     * How long the document finder's model may take to load. With the defaults, a 1 s sample under
     * 4 fps is a violation, and 3 violations cause a fallback.
     */
    var docFinderModelInitTimeoutInMs: Long = 5_000L
}
