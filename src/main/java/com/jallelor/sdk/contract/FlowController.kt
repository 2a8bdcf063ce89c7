package com.jallelor.sdk.contract

import com.jallelor.sdk.Actor

/** Runs one session from connecting to its end. */
interface FlowController {
    fun start()
    fun cancel(actor: Actor)
}
