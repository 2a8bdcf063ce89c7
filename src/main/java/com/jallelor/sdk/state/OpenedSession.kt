package com.jallelor.sdk.state

import com.jallelor.sdk.Actor
import com.jallelor.sdk.JalleLorSessionState
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.session.Session
import com.jallelor.sdk.session.SessionManager
import com.jallelor.sdk.utils.BaseCoroutineScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch

/**
 * The session of a running capture: every state it takes is published through
 * [SessionManager.stateFlow], the last one included.
 */
internal class OpenedSession(private val holder: StateFlowHolder) : BaseCoroutineScope(), Session {
    /**
     * A fresh identifier is drawn for every session object, so two sessions never share one even
     * when their token is the same.
     */
    override val uuid: UUID = UUID.randomUUID()
    override val token: String get() = holder.token
    override val currentState: JalleLorState get() = holder.state.value
    override val isActive: Boolean get() = isLive(currentState)

    init {
        // Unconfined: each state is published in the thread that set it, before the next one.
        launch(Dispatchers.Unconfined) {
            // transformWhile emits the first state that is no longer live and then stops, so the
            // final state is published and the collector ends with it.
            holder.state.transformWhile { emit(it); isLive(it) }.collect {
                SessionManager.stateFlow.emit(JalleLorSessionState(this@OpenedSession, it))
            }
        }
        // Started only after the collector is launched: Unconfined runs it at once up to its first
        // suspension, so the first state is not missed.
        holder.start()
    }

    override fun cancel() = holder.cancel(Actor.APP)

    private fun isLive(state: JalleLorState) =
        state is JalleLorState.Connecting || state is JalleLorState.Connected || state is JalleLorState.Processing
}
