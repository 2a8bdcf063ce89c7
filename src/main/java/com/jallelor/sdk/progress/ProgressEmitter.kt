/*
 * Emits progress without suspending, and throws when no session callback is set.
 */
package com.jallelor.sdk.progress

import com.jallelor.sdk.session.SessionManager

internal object ProgressEmitter {
    fun emit(progress: Int) {
        SessionManager.sessionCallback!!.progressFlow.tryEmit(progress)
    }
}
