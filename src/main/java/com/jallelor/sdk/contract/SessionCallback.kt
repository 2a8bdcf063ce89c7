package com.jallelor.sdk.contract

import kotlinx.coroutines.flow.MutableSharedFlow

/** What the running session's screen follows. */
interface SessionCallback {
    /** Capture progress in percent. */
    val progressFlow: MutableSharedFlow<Int>
}
