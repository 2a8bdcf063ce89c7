/*
 * Implements Session by handing state, activity and cancel to lambdas given by the caller, so each
 * read calls its lambda again instead of returning a stored value.
 */
package com.jallelor.sdk.session

import com.jallelor.sdk.JalleLorState
import java.util.UUID

internal class ActiveSession(
    override val uuid: UUID,
    override val token: String,
    private val currentStateAction: () -> JalleLorState,
    private val isActiveAction: () -> Boolean,
    private val cancelAction: () -> Unit
) : Session {

    override val currentState: JalleLorState
        get() = currentStateAction()

    override val isActive: Boolean
        get() = isActiveAction()

    override fun cancel() = cancelAction()

}
