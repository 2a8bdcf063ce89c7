package com.jallelor.sdk.utils

import com.jallelor.sdk.crypto.simpleNameOf
import com.jallelor.sdk.logging.IPLog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * A scope of its own for each part: a failing child does not cancel its siblings, and its error
 * reaches [handleCoroutineException]. [stop] ends the part through [doStop].
 */
abstract class BaseCoroutineScope(
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : CoroutineScope {
    protected val job = SupervisorJob()

    /**
     * The handler sees only uncaught failures of launch coroutines; an async failure stays in its
     * Deferred.
     */
    override val coroutineContext: CoroutineContext =
        defaultDispatcher + job + CoroutineExceptionHandler { context, throwable -> handleCoroutineException(context, throwable) }

    open fun handleCoroutineException(coroutineContext: CoroutineContext, throwable: Throwable) {
        IPLog.e(simpleNameOf(), "Uncaught: $throwable")
    }

    /** Cancels every coroutine of this scope. */
    open fun doStop() {
        // A cancelled job cannot restart; coroutines launched on this scope afterwards start
        // already cancelled.
        job.cancel()
    }

    /**
     * Fixed entry point; subclasses change the stop behaviour by overriding doStop.
     */
    fun stop() = doStop()
}
