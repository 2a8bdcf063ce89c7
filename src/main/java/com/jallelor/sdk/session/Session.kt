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
    val uuid: UUID

    /**
     * Returns current [JalleLorState]
     * @return current [JalleLorState]
     */
    val currentState: JalleLorState

    /**
     * Returns jalleLor token
     */
    val token: String

    /**
     * Returns whether the session is active
     * @return [Boolean]
     */
    val isActive: Boolean

    /**
     * Cancels current jalleLor session
     */
    fun cancel()
}
