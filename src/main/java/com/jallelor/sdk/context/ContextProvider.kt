package com.jallelor.sdk.context

import android.content.Context
import com.jallelor.sdk.capture.SessionHandle
import com.jallelor.sdk.core.exception.UnexpectedErrorException

/**
 * An abstract API for dependencies related to context access.
 */
interface ContextProvider {

    fun getContext(): Context

    /**
     * Failures opening the session are reported as UnexpectedErrorException.
     */
    @Throws(UnexpectedErrorException::class)
    fun openSession(): SessionHandle

}
