package com.jallelor.sdk.context

import android.content.Context
import com.jallelor.sdk.contract.SessionHandle
import com.jallelor.sdk.core.exception.UnexpectedErrorException

/**
 * An abstract API for dependencies related to context access.
 */
interface ContextProvider {

    val context: Context

    /**
     * Failures opening the session are reported as UnexpectedErrorException.
     */
    @Throws(UnexpectedErrorException::class)
    fun openSession(): SessionHandle

}
