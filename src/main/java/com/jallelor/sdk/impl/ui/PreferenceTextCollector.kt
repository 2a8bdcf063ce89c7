/*
 * Shows each emitted string in the status text view on the main thread, but only while the debug
 * preference is on. Otherwise the string is dropped.
 */
package com.jallelor.sdk.impl.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class PreferenceTextCollector(private val controller: ScanController) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (controller.preferences.debug) {
            withContext(Dispatchers.Main) { controller.statusText.text = value }
        }
    }
}
