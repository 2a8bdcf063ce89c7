package com.jallelor.sdk.crypto

import com.jallelor.sdk.logging.IPLog

/** Logs at info level under this object's class name; the message is built only when it is logged. */
internal fun Any.logi(message: () -> String) = IPLog.i(simpleNameOf(), message())

/** Logs a debug mark under this object's class name. */
internal fun Any.logD(message: () -> String = { "" }) = IPLog.d(simpleNameOf(), message())
