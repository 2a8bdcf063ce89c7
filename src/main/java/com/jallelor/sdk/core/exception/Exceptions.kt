/*
 * Typed session errors, each a JalleLorException that carries a reason. Several have fixed
 * reasons, and the secondary constructors build the reason from the cause.
 */
package com.jallelor.sdk.core.exception

import android.content.Context

class CameraException(context: Context, reason: String, cause: Throwable? = null) : JalleLorException(reason, cause) {
    /**
     * The reason embeds cause.message, which reads "null" when the cause has no message.
     */
    constructor(context: Context, cause: Throwable) : this(context, "Camera error: ${cause.message}", cause)
}

class InvalidOptionsException(context: Context, reason: String) : JalleLorException(reason)

class UnexpectedErrorException(context: Context, reason: String, cause: Throwable? = null) : JalleLorException(reason, cause) {
    /**
     * Uses the cause's toString, so the reason includes the cause's class name as well as its
     * message.
     */
    constructor(context: Context, cause: Throwable) : this(context, "Unexpected error: $cause", cause)
}

class CaptureAlreadyActiveException(context: Context) : JalleLorException("A capture is already active")

class MultiWindowUnsupportedException(context: Context) : JalleLorException("Capture is not supported in multi-window mode")

/** [code] is the socket's close or error code. */
class NetworkException(code: Int, reason: String, cause: Throwable? = null) : JalleLorException(reason, cause)
