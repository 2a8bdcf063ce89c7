package com.jallelor.sdk.transientstate

import android.util.Size
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Any preview size emission triggers PreviewStarted; the size value itself is ignored.
 */
internal class PreviewSizeCollector(
    private val machine: FlowMachine
) : FlowCollector<Size> {
    override suspend fun emit(value: Size) {
        machine.stateMachine.transition(GraphEvent.PreviewStarted)
    }

}
