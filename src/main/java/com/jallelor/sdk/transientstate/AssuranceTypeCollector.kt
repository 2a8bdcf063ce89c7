package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores the assurance type from the ClaimReceived given at construction; the Unit emitted by the
 * combined flow carries nothing.
 */
internal class AssuranceTypeCollector(
    private val machine: FlowMachine,
    private val value: GraphEvent.ClaimReceived
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // this.value is required because the parameter shadows the property of the same name.
        machine.assuranceStore.update(this.value.claimResponse.type)
    }
}
