package com.jallelor.sdk.state

import android.content.Context
import com.jallelor.sdk.crypto.simpleNameOf
import com.jallelor.sdk.logging.IPLog
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Logs each change of the given flows while the session runs, one line per value.
 */
internal class SessionAnalytics(context: Context, vararg flows: Flow<Any?>) : BaseCoroutineScope() {
    init {
        // The index is the flow's position in the arguments, so log lines can be matched to their
        // flow.
        flows.forEachIndexed { index, flow ->
            launch { flow.collect { IPLog.d(simpleNameOf(), "#$index ${it?.simpleNameOf()}") } }
        }
    }
}
