package com.jallelor.sdk.session2

/** Whether a session can capture, as a [SessionSnapshot] records it. */
enum class SessionState {
    /**
     * Declaration order gives the ordinals NOT_READY 0 and READY 1.
     */
    NOT_READY,
    READY,
}
