/*
 * Forwards each progress event to the scan view and the config view on the main thread. The config
 * view receives only the maximum and the message, not the current progress.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.ProgressEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class ConfigCollector(private val controller: ScanController) : FlowCollector<ProgressEvent> {
    override suspend fun emit(value: ProgressEvent) {
        withContext(Dispatchers.Main) {
            controller.scanView.showProgress(value.progress, value.max, value.message)
            controller.configView.showProgress(value.max, value.message)
        }
    }
}
