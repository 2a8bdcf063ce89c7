package com.ixrerex.core.api.calls

import com.ixrerex.core.network.ApiCall
import okhttp3.HttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * Asks the backend for the outcome that the third-party verification recorded for [token].
 */
class DigitalIdentityOutcomeCall(token: String) : ApiCall<JSONObject>(mapOf(DATA_JWT to token)) {

    /**
     * The token travels in the Authorization header; the path is appended to the backend's own
     * path.
     */
    override fun request(backendUrl: HttpUrl): Request = Request.Builder()
        .url(backendUrl.newBuilder().addPathSegments("digital-identity/outcome").build())
        .header("Authorization", "Bearer ${data[DATA_JWT]}")
        .build()

    /**
     * A body that is not a JSON object makes JSONObject throw JSONException.
     */
    override fun parse(requestUrl: HttpUrl, body: String) = JSONObject(body)
}
