/*
 * Passes the face rectangle from the detection state, with the scan size and rotation, to the scan
 * view's face frame. Unlike the other collectors, it does not switch to the main thread.
 */
package com.jallelor.sdk.impl.ui

import android.util.Size
import com.jallelor.sdk.events.FaceDetectionState
import kotlinx.coroutines.flow.FlowCollector

internal class FrameInfoCollector(private val controller: ScanController) : FlowCollector<Triple<FaceDetectionState, Size, Int>> {
    override suspend fun emit(value: Triple<FaceDetectionState, Size, Int>) {
        val rect = value.first.rect
        controller.scanView.updateFaceFrame(rect, value.second, value.third)
    }
}
