/*
 * A Session with a fixed state that always reports inactive and whose cancel does nothing.
 */
package com.jallelor.sdk.session

import com.jallelor.sdk.JalleLorState
import java.util.UUID

internal class IdleSession(override val uuid: UUID, override val token: String, override val currentState: JalleLorState) : Session {

    override val isActive: Boolean = false

    override fun cancel() {
        // Nothing to cancel.
    }

}
