package com.jallelor.sdk.session

import com.jallelor.sdk.JalleLorState
import java.util.UUID

/**
 * Session interface to token and session uuid
 */
interface Session {

    /**
     * Returns a unique session id
     */
    fun getUuid(): UUID

    /**
     * Returns current [JalleLorState]
     * @return current [JalleLorState]
     */
    fun getCurrentState(): JalleLorState

    /**
     * Returns jalleLor token
     */
    fun getToken(): String

    /**
     * Returns whether the session is active
     * @return [Boolean]
     */
    fun isActive(): Boolean

    /**
     * Cancels current jalleLor session
     */
    fun cancel()
}
