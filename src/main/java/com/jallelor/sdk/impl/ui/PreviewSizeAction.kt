/*
 * Applies a fixed preview size to the controller's preview when invoked, and ignores the scope it
 * receives.
 */
package com.jallelor.sdk.impl.ui

import android.util.Size
import kotlinx.coroutines.CoroutineScope

internal class PreviewSizeAction(
    private val scanController: ScanController,
    private val size: Size
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        scanController.preview.setPreviewSize(size)
    }
}
