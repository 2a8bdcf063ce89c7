package com.jallelor.sdk.impl.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the true values of the upstream flow.
class TrueFilterFlow(private val flow: Flow<Boolean>) : Flow<Boolean> {

    /**
     * Each collection starts a fresh upstream collection through its own filtering collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(TrueFilterCollector(collector))
    }
}
