package com.ixrerex.core.network

import okhttp3.HttpUrl
import okhttp3.Request

/**
 * One backend call: [data] holds what the call was made with (handed back to the bindings), [request] builds its
 * HTTP request against the backend address and [parse] reads its result from the response.
 */
abstract class ApiCall<T>(val data: Map<String, Any?>) {

    abstract fun request(backendUrl: HttpUrl): Request

    /**
     * requestUrl is the URL that answered. body is an empty string when the response had none.
     */
    abstract fun parse(requestUrl: HttpUrl, body: String): T

    /**
     * Keys of data.
     */
    companion object {
        const val DATA_JWT = "DATA_JWT"
        const val DATA_DI_SUBTYPE = "DATA_DI_SUBTYPE"
        const val DATA_LOCALE = "DATA_LOCALE"
        const val DATA_DARK_MODE = "DATA_DARK_MODE"
    }
}
