package com.jallelor.sdk.claim

/** The capture that a claim asks for. */
enum class AssuranceType {
    /**
     * SessionRecorder records LIVENESS captures, and CaptureController processes
     * GENUINE_PRESENCE_ASSURANCE frames.
     */
    LIVENESS,
    GENUINE_PRESENCE_ASSURANCE,
}
