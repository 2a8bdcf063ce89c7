package com.ixrerex.sdk.retry

import java.util.Locale

/**
 * Digital-identity outcomes that lead to a retry, with their retry [code].
 */
enum class IxrerexRetryReasonDigitalIdentity(val code: Int) {
    /**
     * Outcomes are matched by constant name, so renaming a constant changes the mapping.
     */
    UNKNOWN(500),
    EXPIRED(501),
    THIRD_PARTY_VERIFICATION_ERROR(502),
    SERVICE_ERROR(503);

    /**
     * Locale.ROOT keeps the case mapping the same on every device, so "expired" gives 501 even
     * under a Turkish locale.
     */
    companion object {
        /**
         * The retry code of the outcome [value], matched without regard to case; an unknown
         * outcome gives the code of [UNKNOWN].
         */
        @JvmStatic
        fun fromString(value: String): Int =
            (values().firstOrNull { it.name == value.uppercase(Locale.ROOT) } ?: UNKNOWN).code
    }
}
