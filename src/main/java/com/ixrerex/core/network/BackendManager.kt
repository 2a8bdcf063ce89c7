/*
 * Runs backend calls on OkHttp's threads and passes each outcome, on the main thread, to the bound
 * bindings that list the call's class. execute builds the request against the controller's backend
 * URL and records the call as pending. Its callback turns the response into a result or an error
 * and hands it to deliver, which removes the call from the pending list and drops it if cancelCall
 * marked it. The lists are copy-on-write because OkHttp threads, the main thread and callers all
 * change or read them.
 */
package com.ixrerex.core.network

import android.os.Handler
import android.os.Looper
import com.ixrerex.core.Controller
import com.ixrerex.core.api.calls.DigitalIdentityOutcomeCall
import com.ixrerex.core.api.calls.DigitalIdentityWebViewCall
import com.ixrerex.core.models.ApiCallDataModel
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Runs the backend calls off the main thread and hands their results and errors, on the main thread, to every
 * bound [ApiBinding] whose binding classes hold the call.
 */
class BackendManager(private val controller: Controller) {

    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val bindings = CopyOnWriteArrayList<ApiBinding>()
    private val pendingCalls = CopyOnWriteArrayList<Call>()
    /**
     * Calls marked by cancelCall; deliver removes each entry when that call's callback arrives, so
     * a marked call is dropped once.
     */
    private val silentCalls = CopyOnWriteArrayList<Call>()

    fun bind(binding: ApiBinding) {
        // A binding is held at most once, so it never hears of the same call twice.
        if (binding !in bindings) bindings.add(binding)
    }

    fun unbind(binding: ApiBinding) {
        bindings.remove(binding)
    }

    fun digitalIdentityWebView(token: String, diSubtype: String, locale: String, darkMode: Boolean) =
        execute(DigitalIdentityWebViewCall(token, diSubtype, locale, darkMode))

    fun digitalIdentityOutcome(token: String) = execute(DigitalIdentityOutcomeCall(token))

    /** Cancels every pending call; no binding hears of them ([silent] is always true). */
    fun cancelCall(silent: Boolean) {
        // A cancelled OkHttp call still reaches onFailure, or onResponse if it had already
        // finished, so the call is marked before it is cancelled and deliver drops whichever
        // callback comes.
        pendingCalls.forEach {
            silentCalls.add(it)
            it.cancel()
        }
    }

    private fun execute(apiCall: ApiCall<*>) {
        val call = client.newCall(apiCall.request(controller.backendUrl.toHttpUrl()))
        pendingCalls.add(call)
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // A non-2xx status and a parse exception both end as a failed result, so bindings
                // get onError; for example a 404 on DigitalIdentityOutcomeCall becomes IOException
                // "DigitalIdentityOutcomeCall: HTTP 404". response.use closes the body in either
                // case.
                val result = runCatching {
                    response.use {
                        if (!it.isSuccessful) throw IOException("${apiCall.javaClass.simpleName}: HTTP ${it.code}")
                        apiCall.parse(it.request.url, it.body?.string().orEmpty())
                    }
                }
                deliver(call, apiCall) { binding, model ->
                    result.fold({ binding.onResult(model, it) }, { binding.onError(model, it) })
                }
            }

            override fun onFailure(call: Call, e: IOException) = deliver(call, apiCall) { binding, model ->
                binding.onError(model, e)
            }
        })
    }

    // Posts to the main thread; a call cancelled silently by then is dropped.
    private fun deliver(call: Call, apiCall: ApiCall<*>, action: (ApiBinding, ApiCallDataModel<*>) -> Unit) {
        mainHandler.post {
            pendingCalls.remove(call)
            if (silentCalls.remove(call)) return@post
            val model = ApiCallDataModel(apiCall.javaClass, apiCall.data)
            // Only bindings that list the call's exact class are told; a binding bound after the
            // call started still hears of it, and one unbound before delivery does not.
            bindings.filter { binding -> apiCall.javaClass in binding.bindingClasses }.forEach { action(it, model) }
        }
    }
}
