package com.ixrerex.core.network

import com.ixrerex.core.models.ApiCallDataModel

/**
 * Receives, on the main thread, the results and errors of the backend calls whose classes are in [bindingClasses],
 * while it is bound to the [BackendManager].
 */
interface ApiBinding {

    /**
     * The call's exact class must be listed. A subclass of a listed call does not match.
     */
    val bindingClasses: Array<Class<out ApiCall<*>>>

    /**
     * result is the value that the call's parse returned.
     */
    fun onResult(apiCallDataModel: ApiCallDataModel<*>, result: Any?)

    fun onError(apiCallDataModel: ApiCallDataModel<*>, error: Throwable)
}
