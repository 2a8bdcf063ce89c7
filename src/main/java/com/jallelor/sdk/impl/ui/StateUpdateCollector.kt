/*
 * Handles each result event on the main dispatcher by running a StateUpdateAction and waiting for
 * it to finish.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.ResultEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class StateUpdateCollector(private val scanController: ScanController) : FlowCollector<ResultEvent> {

    override suspend fun emit(resultEvent: ResultEvent) {
        withContext(Dispatchers.Main, StateUpdateAction(resultEvent, scanController))
    }
}
