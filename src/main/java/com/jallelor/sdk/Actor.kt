package com.jallelor.sdk

/**
 * Who ended a session early.
 */
enum class Actor {
    /**
     * Carried by JalleLorState.Canceled.
     */
    USER,
    APP,
}
