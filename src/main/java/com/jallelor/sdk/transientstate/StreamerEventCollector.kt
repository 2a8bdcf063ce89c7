/*
 * Turns streamer frame events into state machine events, so the connection, claim, progress and
 * result stages of the stream drive the graph. Each matched frame kind makes one transition call,
 * and any other kind returns without touching the machine.
 */
package com.jallelor.sdk.transientstate

import com.jallelor.sdk.core.exception.NetworkException
import com.jallelor.sdk.crypto.simpleNameOf
import com.jallelor.sdk.streaming.FrameEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class StreamerEventCollector(
    private val scope: CoroutineScope,
    private val machine: FlowMachine
) : FlowCollector<FrameEvent>{
    override suspend fun emit(value: FrameEvent) {
        // Log tag and message are built but not written anywhere.
        scope.simpleNameOf()
        "Received: streamer $value"

        // Error and Disconnected both become Failed, so the graph handles them alike; only the
        // exception differs.
        when (value) {
            is FrameEvent.Connecting -> {
                // In Initial, StreamConnecting moves the graph to Connecting and emits
                // ResetStream.
                machine.stateMachine.transition(GraphEvent.StreamConnecting)
            }
            is FrameEvent.Connected -> {
                machine.stateMachine.transition(GraphEvent.StreamConnected)
            }
            is FrameEvent.ClaimReceived -> {
                // The claim payload is wrapped unchanged, and collectClaimState takes this event
                // type to store the claim's assurance type.
                machine.stateMachine.transition(GraphEvent.ClaimReceived(value.value))
            }
            is FrameEvent.Progress -> {
                // In Processing, ProgressReceived keeps the state and only emits ReportProgress
                // with this value.
                machine.stateMachine.transition(GraphEvent.ProgressReceived(value.value))
            }
            is FrameEvent.Result -> {
                // In Processing, ResultReceived moves to Ended with a FinishProcessing effect that
                // carries the result.
                machine.stateMachine.transition(
                    GraphEvent.ResultReceived(
                        value.value
                    )
                )
            }
            is FrameEvent.Error -> {
                machine.stateMachine.transition(GraphEvent.Failed(value.value))
            }
            is FrameEvent.Disconnected -> {
                // The error value comes from machine.socketError() at the time of the disconnect,
                // and the message text is fixed.
                machine.stateMachine.transition(
                    GraphEvent.Failed(
                        NetworkException(
                            machine.socketError(),
                            "Claim timeout, socket disconnected"
                        )
                    )
                )
            }
            else -> return
        }
    }
}
