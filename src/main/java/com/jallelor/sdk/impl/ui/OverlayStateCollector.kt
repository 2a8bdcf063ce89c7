/*
 * Applies capture events to the scan screen on the main thread. A ready event shows on the scan
 * view, and supplementary-frame and finished events update the controller. A brightness value sets
 * the window brightness, and image events show or hide the preview.
 */
package com.jallelor.sdk.impl.ui

import android.view.View
import com.jallelor.sdk.crypto.logD
import com.jallelor.sdk.crypto.setScreenBrightness
import com.jallelor.sdk.events.CaptureEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class OverlayStateCollector(private val scope: CoroutineScope, private val controller: ScanController) : FlowCollector<CaptureEvent> {
    override suspend fun emit(value: CaptureEvent) {
        value.toString()
        if (value is CaptureEvent.Image) {
            scope.logD()
        } else {
            scope.logD()
        }
        withContext<Unit>(Dispatchers.Main) {
            // A brightness event with a null value is ignored. A non-null value is converted
            // through Double to Float before it is applied to the window.
            when (value) {
                is CaptureEvent.Ready -> controller.scanView.showReady()
                is CaptureEvent.SupplementaryFrame -> controller.setState(ScanController.State.GPA_SUPPLEMENTARY_FRAME)
                is CaptureEvent.Finished -> controller.onCaptureFinished()
                is CaptureEvent.Brightness -> value.value?.let { controller.window.setScreenBrightness(it.toDouble().toFloat()) }

                is CaptureEvent.Image -> {
                    // A null bitmap hides the preview with INVISIBLE rather than GONE, so the
                    // preview keeps its layout space.
                    if (value.bitmap == null) {
                        controller.previewImage.visibility = View.INVISIBLE
                    } else {
                        controller.previewImage.visibility = View.VISIBLE
                        controller.previewImage.setImageBitmap(value.bitmap)
                        controller.previewImage.destroyDrawingCache()
                    }
                }
            }
        }
    }
}
