/*
 * Forwards only true values to the wrapped collector and silently drops false ones.
 */
package com.jallelor.sdk.impl.ui

import kotlinx.coroutines.flow.FlowCollector

class TrueFilterCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) {
            collector.emit(value)
        }
    }
}
