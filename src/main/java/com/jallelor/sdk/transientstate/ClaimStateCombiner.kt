package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull

/**
 * Once all three sources have a value, stores the claim's assurance type again on every emission.
 */
internal suspend fun collectClaimState(machine: FlowMachine, value: GraphEvent.ClaimReceived) {
    // Every source is filtered for null, so nothing is emitted until claim, camera and encoder
    // info have each produced a value.
    val sources = machine.sources
    combine(
        sources.claimResponses.filterNotNull(),
        sources.cameraInfos.filterNotNull()
    ) { _, _ ->
    }.combine(
        sources.encoderInfos.filterNotNull()
    ) { _, _ ->
    }.collect(AssuranceTypeCollector(machine, value))
}
