/*
 * Runs a SetBlurProgressCoroutine on the main dispatcher for each face state the flow emits.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.FaceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class FaceStateCollector(private val scanController: ScanController) : FlowCollector<FaceState> {

    override suspend fun emit(faceState: FaceState) {
        // A new instance is built for each state, then invoked with the main-context scope.
        withContext(Dispatchers.Main) { SetBlurProgressCoroutine(scanController, faceState)(this) }
    }
}
