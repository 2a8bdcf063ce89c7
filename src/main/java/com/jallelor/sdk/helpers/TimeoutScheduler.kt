package com.jallelor.sdk.helpers

import com.jallelor.sdk.utils.ExecutorUtil
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService

/**
 * Runs an action on a background executor once the timeout has elapsed. Scheduling again
 * replaces any pending timeout.
 */
internal class TimeoutScheduler {

    private val lock = Any()
    private val executor: ExecutorService =
        ExecutorUtil.newSingleThreadExecutor("TimeoutProcessor", ExecutorUtil.ThreadPriority.MEDIUM, ExecutorUtil.TaskPolicy.RUN_TASK_ONLY_IF_IDLE)
    private var timer: Timer? = null
    private val timeoutMillis: Long

    constructor(timeoutMillis: Long) {
        this.timeoutMillis = timeoutMillis
    }

    fun schedule(timeoutAction: () -> Unit) {
        synchronized(lock) {
            // The lock is reentrant, so cancelling here drops the old timer before the new one is
            // made. At most one timeout is ever pending.
            cancel()

            timer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        // The timer thread only hands the action to the executor, so a slow action
                        // cannot hold up the timer; then the fired timer ends its thread.
                        executor.execute(timeoutAction)
                        this@apply.cancel()
                    }
                }, timeoutMillis)
            }
        }
    }

    fun cancel() {
        synchronized(lock) {
            timer?.apply {
                // Cancelling stops the timer's thread. An action that was already handed to the
                // executor still runs.
                cancel()
                timer = null
            }
        }
    }
}
