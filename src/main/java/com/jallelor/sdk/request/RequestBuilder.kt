package com.jallelor.sdk.request

import com.jallelor.sdk.capture.CaptureData

/** Builds the claim that opens a capture on the server. */
internal interface RequestBuilder {
    /**
     * Takes no arguments, so the builder holds everything the claim needs.
     */
    fun buildClaim(): CaptureData
}
