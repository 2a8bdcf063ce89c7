/*
 * Passes each camera preview size from a flow to the controller's preview, switching to the main
 * dispatcher through PreviewSizeAction.
 */
package com.jallelor.sdk.impl.ui

import android.util.Size
import com.jallelor.sdk.crypto.simpleNameOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class PreviewSizeCollector(
    private val scope: CoroutineScope,
    private val scanController: ScanController
) : FlowCollector<Size> {

    override suspend fun emit(size: Size) {
        // Log tag and message are still evaluated although nothing is logged.
        scope.simpleNameOf()
        "Camera previewSize received $size"
        scope.simpleNameOf()
        // The size is applied on the main dispatcher, and emit resumes only after that update
        // finishes.
        withContext(Dispatchers.Main, PreviewSizeAction(scanController, size))
    }
}
