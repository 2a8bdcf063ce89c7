/*
 * Creates a single daemon-thread executor that silently drops tasks handed in while its thread is
 * busy.
 */
package com.jallelor.sdk.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object ExecutorUtil {
    enum class ThreadPriority(val value: Int) { MEDIUM(Thread.NORM_PRIORITY) }

    /** What happens to a task handed in while the thread is busy. */
    enum class TaskPolicy { RUN_TASK_ONLY_IF_IDLE }

    fun newSingleThreadExecutor(name: String, priority: ThreadPriority, policy: TaskPolicy): ExecutorService {
        // Core size 0, max 1 and a SynchronousQueue mean a task is taken only by an idle or new
        // thread; otherwise DiscardPolicy drops it. The idle thread ends after 30 seconds.
        return ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, SynchronousQueue(), { task ->
            Thread(task, name).apply {
                this.priority = priority.value
                isDaemon = true
            }
        }, ThreadPoolExecutor.DiscardPolicy())
    }
}
