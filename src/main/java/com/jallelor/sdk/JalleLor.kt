package com.jallelor.sdk

import android.content.Context
import com.jallelor.sdk.core.InternalOptions
import com.jallelor.sdk.di.AppComponent
import com.jallelor.sdk.di.SessionComponent
import com.jallelor.sdk.session.Session
import com.jallelor.sdk.session.SessionManager
import com.jallelor.sdk.state.OpenedSession
import com.jallelor.sdk.state.SdkConfig
import kotlinx.coroutines.flow.StateFlow

/**
 * The library's public entry: one face capture session at a time, streamed to [streamingUrl].
 */
object JalleLor {
    /** Every state of the current session, the session it belongs to included. */
    val sessionStates: StateFlow<JalleLorSessionState?> get() = SessionManager.stateFlow

    /**
     * Starts a session for [token]; a second start while one is active, or from an activity in
     * multi-window mode, gives a session in an error state.
     */
    suspend fun startSession(context: Context, streamingUrl: String, token: String, options: Options = Options()): Session =
        SessionManager.startSession(context, token) {
            // A new component for each session binds the URL, token and options to that session
            // alone. The application context keeps the session from holding an activity.
            val component = SessionComponent(AppComponent(context.applicationContext), streamingUrl, token, SdkConfig(options), InternalOptions())
            // The session's states come from the component's state holder.
            OpenedSession(component.stateFlowHolder)
        }
}
