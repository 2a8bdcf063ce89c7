package com.ixrerex.core.models

import com.ixrerex.core.network.ApiCall

/**
 * The class of a finished backend call and the data it was made with.
 */
class ApiCallDataModel<T : ApiCall<*>>(val call: Class<T>, val data: Map<String, Any?>)
