package com.jallelor.sdk.session

import com.jallelor.sdk.logging.IPLog

/** Tells the log once per analyzer that its capture is ready to record. */
internal object SessionNotifier {
    /**
     * Weak keys: the set never keeps a source alive, and a collected source drops out.
     */
    private val notified = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Any, Boolean>())

    fun notifyReady(source: Any) {
        if (notified.add(source)) IPLog.i("SessionNotifier", "Capture ready: ${source.javaClass.simpleName}")
    }
}
