package com.jallelor.sdk.crypto

import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.result.ProcessResult

/**
 * Returns a formatted string representation of this [ClaimResponse].
 */
internal fun ClaimResponse.claimToString(): String = "Claim: type=$type assurance=$assurance"

/**
 * Failures carry their message; a success is reported without any detail.
 */
internal fun ProcessResult.resultToString(): String = if (isSuccess) "Success" else "Failure $message"
