/*
 * Forwards each non-null lighting state to handleLightingCoroutine on the main dispatcher, and
 * drops null states.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.LightingState
import com.jallelor.sdk.crypto.simpleNameOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class LightingStateCollector(
    private val scope: CoroutineScope,
    private val scanController: ScanController
) : FlowCollector<LightingState?> {

    override suspend fun emit(lightingState: LightingState?) {
        if (lightingState != null) {
            // The results of this call and of the toString below are discarded, so only their side
            // effects, if any, remain.
            scope.simpleNameOf()
            lightingState.toString()
            withContext(Dispatchers.Main) { handleLightingCoroutine(scanController, lightingState) }
        }
    }
}
