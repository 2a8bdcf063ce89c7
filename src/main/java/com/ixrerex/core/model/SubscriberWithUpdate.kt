package com.ixrerex.core.model

/**
 * Receives the progress ([onUpdate]) of a running task, then its result or its error.
 */
interface SubscriberWithUpdate<U, R> {
    fun onUpdate(update: U)

    fun onResult(result: R)

    /**
     * Called in place of onResult when the task fails.
     */
    fun onError(error: Throwable)
}
