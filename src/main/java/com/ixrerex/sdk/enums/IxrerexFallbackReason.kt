package com.ixrerex.sdk.enums

/**
 * Why an extraction handed over to another extraction method.
 */
enum class IxrerexFallbackReason {
    /**
     * The only reason, so a when expression over this enum needs no else branch.
     */
    LOW_PERFORMANCE
}
