package com.ixrerex.sdk.enums

/**
 * The steps a scan part reports to the app, in the order they usually come.
 */
enum class IxrerexScanStep {
    PREPARE,
    STARTED,
    DIGITAL_IDENTITY_VIEW,
    THIRD_PARTY_VERIFICATION,
    PROCESSING,
    /**
     * Comes with an IxrerexRetryReason as data. CAN_FINISH comes with the finished scan-part
     * model.
     */
    RETRY,
    CAN_FINISH
}
