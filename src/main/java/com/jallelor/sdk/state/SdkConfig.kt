package com.jallelor.sdk.state

import com.jallelor.sdk.Options

/**
 * A session's settings, taken from the app's [Options].
 */
internal class SdkConfig(
    val faceDetector: Options.Capture,
    val uiOptions: Options.UI,
    val networkOptions: NetworkOptions,
) {
    /**
     * The one timeoutSeconds value bounds both the connection and each server answer.
     */
    constructor(options: Options) : this(
        options.capture,
        options.ui,
        NetworkOptions(connectTimeout = options.timeoutSeconds, timeoutSeconds = options.timeoutSeconds, certificatePins = options.certificatePins),
    )

    /** [timeoutSeconds] bounds the wait for each answer of the server. */
    class NetworkOptions(
        val connectTimeout: Long,
        val timeoutSeconds: Long,
        val certificatePins: Map<String, List<String>>,
    )
}
