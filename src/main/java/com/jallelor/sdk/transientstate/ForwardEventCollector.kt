/*
 * Passes the payload of each encoded frame to machine.forwardFrame, and collection waits until
 * that call returns.
 */
package com.jallelor.sdk.transientstate

import com.jallelor.sdk.events.EncodedFrame
import kotlinx.coroutines.flow.FlowCollector

internal class ForwardEventCollector(private val machine: FlowMachine) :
    FlowCollector<EncodedFrame> {
    override suspend fun emit(value: EncodedFrame) = machine.forwardFrame(value.frame)
}
