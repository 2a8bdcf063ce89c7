package com.ixrerex.core.api.calls

/**
 * The digital-identity web page: its [html] and the address it was requested from, without the query.
 */
data class DigitalIdentityWebContentResult(val html: String, val requestUrl: String)
