package com.jallelor.sdk

import com.jallelor.sdk.session.Session

/**
 * One state of one session, as [com.jallelor.sdk.session.SessionManager] publishes it.
 */
data class JalleLorSessionState(val session: Session, val state: JalleLorState)
