/*
 * Keeps one process-wide active session and guards reads and starts with a coroutine mutex.
 * startSession checks, in order, for a capture already active and for multi-window mode. Either
 * case returns a VerificationSession in an error state and leaves the stored session as it is.
 * Otherwise the factory's result is stored and returned. stateFlow and sessionCallback are held
 * here for other code to read and set.
 */
package com.jallelor.sdk.session

import android.app.Activity
import android.content.Context
import android.os.Build
import com.jallelor.sdk.JalleLorSessionState
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.contract.SessionCallback
import com.jallelor.sdk.core.exception.CaptureAlreadyActiveException
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.core.exception.MultiWindowUnsupportedException
import com.jallelor.sdk.state.OpenedSession
import com.jallelor.sdk.state.VerificationSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object SessionManager {

    private val mutex = Mutex()

    internal var sessionCallback: SessionCallback? = null

    internal val stateFlow: MutableStateFlow<JalleLorSessionState?> = MutableStateFlow(null)

    private var activeSession: Session? = null

    private val isCaptureActive: Boolean
        get() = activeSession?.isActive == true

    suspend fun getActiveSession(): Session? {
        mutex.withLock {
            return activeSession
        }
    }

    suspend fun startSession(context: Context, token: String, sessionFactory: () -> OpenedSession): Session {
        mutex.withLock {

            return try {

                if (isCaptureActive) {
                    return VerificationSession(
                        token = token,
                        currentState = JalleLorState.Error(CaptureAlreadyActiveException(context))
                    )
                }

                // isInMultiWindowMode exists only from API 24, hence the version check; contexts
                // that are not an Activity skip this test.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context is Activity && context.isInMultiWindowMode) {
                    return VerificationSession(
                        token = token,
                        currentState = JalleLorState.Error(MultiWindowUnsupportedException(context))
                    )
                }

                val opened = sessionFactory()
                activeSession = opened

                opened
            } catch (e: JalleLorException) {
                // A JalleLorException thrown in the block is printed and turned into an error
                // state, and activeSession stays unchanged.
                e.printStackTrace()
                return VerificationSession(
                    token = token,
                    currentState = JalleLorState.Error(e)
                )
            }

        }
    }

}
