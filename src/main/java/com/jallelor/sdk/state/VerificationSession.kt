/*
 * Creates a session with a random UUID that announces itself, together with its starting state, to
 * SessionManager as soon as it is built. isActive is fixed at false, and cancel does nothing.
 */
package com.jallelor.sdk.state

import com.jallelor.sdk.JalleLorSessionState
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.session.Session
import com.jallelor.sdk.session.SessionManager
import java.util.UUID

class VerificationSession(
    override val token: String,
    override val currentState: JalleLorState
) : Session {

    override val uuid: UUID = UUID.randomUUID()
    override val isActive: Boolean = false

    init {
        // tryEmit is used because init cannot suspend.
        SessionManager.stateFlow.tryEmit(JalleLorSessionState(this, currentState))

    }

    override fun cancel() {}
}
