package com.jallelor.sdk.helpers

import com.jallelor.sdk.state.SdkConfig

/**
 * Holds a token. The network options passed with it are required but not kept.
 */
internal class TokenHolder internal constructor(
    private val token: String,
    options: SdkConfig.NetworkOptions
) {
    internal fun getToken(): String = token
}
