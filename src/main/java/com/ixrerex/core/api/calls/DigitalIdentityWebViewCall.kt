/*
 * Builds the backend request for the digital-identity web page and wraps the answer. request puts
 * the token, subtype, locale and dark-mode flag from data into the query. parse pairs the page
 * body with the request address stripped of that query.
 */
package com.ixrerex.core.api.calls

import com.ixrerex.core.network.ApiCall
import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Asks the backend for the digital-identity web page of [token], for the subtype, locale and dark mode given.
 */
class DigitalIdentityWebViewCall(token: String, diSubtype: String, locale: String, darkMode: Boolean) :
    ApiCall<DigitalIdentityWebContentResult>(
        mapOf(DATA_JWT to token, DATA_DI_SUBTYPE to diSubtype, DATA_LOCALE to locale, DATA_DARK_MODE to darkMode)
    ) {

    /**
     * The subtype is sent upper-cased, and the dark-mode flag as "true" or "false".
     */
    override fun request(backendUrl: HttpUrl): Request = Request.Builder()
        .url(
            backendUrl.newBuilder().addPathSegments("digital-identity/web-view")
                .addQueryParameter("jwt", data[DATA_JWT] as String)
                .addQueryParameter("di-subtype", (data[DATA_DI_SUBTYPE] as String).uppercase())
                .addQueryParameter("locale", data[DATA_LOCALE] as String)
                .addQueryParameter("darkmode", data[DATA_DARK_MODE].toString())
                .build()
        )
        .build()

    /**
     * Setting the query to null drops every query parameter, so the token never appears in
     * requestUrl.
     */
    override fun parse(requestUrl: HttpUrl, body: String) =
        DigitalIdentityWebContentResult(body, requestUrl.newBuilder().query(null).build().toString())
}
