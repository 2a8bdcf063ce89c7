/*
 * Adapts a ScanController's state collection into a suspend function that takes a coroutine scope.
 */
package com.jallelor.sdk.impl.ui

import kotlinx.coroutines.CoroutineScope

internal class CollectStatesAction(private val scanController: ScanController) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        scanController.collectStates(coroutineScope)
    }
}
