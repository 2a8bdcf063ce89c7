/*
 * Holds a session state and a failure, set once in the constructor with no null checks. isReady is
 * true only when the state is the same object as SessionState.READY.
 */
package com.jallelor.sdk.session2;

import com.jallelor.sdk.failure.SessionFailure;

public class SessionSnapshot {
    private final SessionFailure failure;
    private final SessionState state;

    public SessionSnapshot(SessionState sessionState, SessionFailure sessionFailure) {
        this.state = sessionState;
        this.failure = sessionFailure;
    }

    public SessionFailure getFailure() {
        return this.failure;
    }

    public boolean isReady() {
        return this.state == SessionState.READY;
    }

    public SessionState getState() {
        return this.state;
    }
}
