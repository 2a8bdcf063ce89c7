/*
 * Sets the scan view's inner blur to one minus the face progress. A progress of 0.25 gives a blur
 * of 0.75, and a progress of 1 gives no blur.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.FaceState
import kotlinx.coroutines.CoroutineScope

internal class SetBlurProgressCoroutine(
    private val controller: ScanController,
    private val faceState: FaceState
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        controller.scanView.setInnerBlurProgress(1f - faceState.progress.toFloat())
    }
}
