package com.jallelor.sdk.request

import android.content.Context
import android.os.Build
import com.jallelor.sdk.core.InternalOptions
import org.json.JSONObject

internal object RequestParams {
    /** The claim's parameters as JSON text: the token and the device. */
    fun buildParams(context: Context, token: String, internalOptions: InternalOptions): String? =
        JSONObject().apply {
            put("token", token)
            put("package", context.packageName)
            // Model and SDK level come from android.os.Build and describe the running device.
            put("model", Build.MODEL)
            // sdkInt goes in as a number. The other fields are strings.
            put("sdkInt", Build.VERSION.SDK_INT)
        }.toString()
}
