/*
 * For each non-null quality state, emits false on the controller's scanning flow, then applies the
 * converted frame on the main dispatcher.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.QualityState
import com.jallelor.sdk.crypto.simpleNameOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class QualityStateCollector(
    private val scope: CoroutineScope,
    private val scanController: ScanController
) : FlowCollector<QualityState?> {

    override suspend fun emit(qualityState: QualityState?) {
        if (qualityState == null) {
            return
        }
        scope.simpleNameOf()
        qualityState.toString()
        // This runs in the caller's context before the switch to the main dispatcher, so false
        // goes out before the frame is applied.
        scanController.scanningFlow.emit(false)
        withContext(Dispatchers.Main, QualityStateAction(scanController, qualityState))
    }
}
