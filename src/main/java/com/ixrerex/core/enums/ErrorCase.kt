package com.ixrerex.core.enums

/**
 * What went wrong in the SDK, as reported to the app.
 */
enum class ErrorCase {
    /**
     * Initialising an extraction client failed; ExtractionClient.start publishes it.
     */
    OCR_LOADING_FAILED
}
