package com.ixrerex.sdk.retry

/**
 * Why a scan part asks for a retry: a [code] and the [message] to show to the user.
 */
class IxrerexRetryReason(
    val code: Int,
    val message: String
) {
    /**
     * For NFC errors the code is the chip's status word, or -1 when there is none.
     */
    override fun toString(): String = "IxrerexRetryReason(code=$code, message=$message)"
}
