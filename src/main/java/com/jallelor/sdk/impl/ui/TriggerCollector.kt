/*
 * Resets the controller on every emission and ignores the boolean value itself.
 */
package com.jallelor.sdk.impl.ui

import kotlinx.coroutines.flow.FlowCollector

class TriggerCollector(private val scanController: ScanController) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        scanController.resetState()
    }
}
