/*
 * Converts a quality state into a frame with FrameConverter and hands the frame to the
 * controller's applyFrame.
 */
package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.core.FrameConverter
import com.jallelor.sdk.events.QualityState
import kotlinx.coroutines.CoroutineScope

internal class QualityStateAction(
    private val scanController: ScanController,
    private val state: QualityState
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        scanController.applyFrame(FrameConverter.convert(state))
    }
}
