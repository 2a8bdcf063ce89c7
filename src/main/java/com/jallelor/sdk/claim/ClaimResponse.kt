package com.jallelor.sdk.claim

/**
 * The server's answer to a claim: which capture to run and its settings.
 */
data class ClaimResponse(
    val type: AssuranceType,
    /** The assurance level that the server named for the claim. */
    val assurance: String,
    val sessionConfig: SessionConfig?,
    val faceSettings: Any? = null,
    val omega: Double? = null,
    /** Frames are streamed while they are captured, not only at the end. */
    val isStreaming: Boolean = true,
    /** Frames are sealed with the claim's key before they are sent. */
    val encryptFrames: Boolean = false,
) {
    /**
     * frameCount is the number of face frames SessionRecorder counts before it reports completion;
     * progress is measured against it.
     */
    data class SessionConfig(
        val timeoutSeconds: Double,
        val samplingInterval: Long,
        val frameCount: Int,
    )
}
