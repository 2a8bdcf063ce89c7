/*
 * Carries out the side effects of the flow graph. For each transition it receives, it keeps only
 * valid ones and launches a coroutine on the machine that dispatches on the effect's type to
 * FlowMachine calls, flow emissions or a re-applied event. Several effects make more than one call
 * in a fixed order, and those calls run in the coroutine rather than in invoke itself. For
 * example, ClaimReceived in Connected yields Claimed with LaunchCapture, and that effect hands the
 * same ClaimReceived back to applyEvent, so it is processed again from Claimed.
 */
package com.jallelor.sdk.transientstate

import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.crypto.simpleNameOf
import com.jallelor.sdk.streaming.FaceEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.CancelCapturing
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.CancelConnecting
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.CancelProcessing
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.FailCapturing
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.FailConnecting
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.FailProcessing
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.FinishCapturing
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.FinishProcessing
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.LaunchCapture
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.ReportProgress
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.ResetStream
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.SendClaim
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.StartCapture
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.StartProcessing
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine
import java.util.Objects
import kotlinx.coroutines.launch

internal class TransitionHandler(
    private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>,
    private val machine: FlowMachine
) : (StateMachine.Transition<out GraphState, out GraphEvent, out GraphEffect>) -> Unit {

  override fun invoke(transition: StateMachine.Transition<out GraphState, out GraphEvent, out GraphEffect>) {
    // A transition the graph did not match, such as any event once the machine is in Ended,
    // returns here without launching anything.
    if (transition !is StateMachine.Transition.Valid) return
    // Held in a local val so the when below can smart-cast it to each effect type, and so the
    // coroutine keeps this transition's effect.
    val sideEffect = transition.sideEffect
    builder.simpleNameOf()
    Objects.toString(transition.toState)
    Objects.toString(sideEffect)
    // invoke returns without waiting for this body, so the machine calls below happen inside the
    // launched coroutine.
    machine.launch {
      // A valid transition can carry no effect, and then the coroutine ends without making any
      // call.
      if (sideEffect == null) return@launch
      when (sideEffect) {
        is FailCapturing -> {
          // For this effect, stopCapture runs before fail and report, and fail comes before report.
          // Both calls receive the same exception.
          machine.stopCapture()
          machine.fail(sideEffect.exception())
          machine.report(sideEffect.exception())
        }
        is CancelProcessing -> {
          // The streamer is told of the cancel before the Canceled state is reported.
          machine.sendCancelled()
          machine.reportCanceled(sideEffect.actor())
        }
        is CancelCapturing -> {
          // Same sequence as CancelProcessing, with stopCapture added first.
          machine.stopCapture()
          machine.sendCancelled()
          machine.reportCanceled(sideEffect.actor())
        }
        is FinishCapturing -> machine.finishCapturing(sideEffect)
        is ReportProgress -> machine.reportProgress(sideEffect)
        is LaunchCapture -> machine.applyEvent(transition.event)
        is SendClaim -> {
          machine.currentState.emit(JalleLorState.Connected)
          // claimRequest() is read when this line runs in the coroutine, after the Connected state
          // has been emitted.
          machine.events().emit(FaceEvent.Status(machine.claimRequest()))
        }
        is StartCapture -> machine.startCapture()
        is ResetStream -> machine.events().emit(FaceEvent.Reset)
        is FailConnecting -> machine.report(sideEffect.exception())
        is FinishProcessing -> machine.finishProcessing(sideEffect)
        is StartProcessing -> machine.startProcessing()
        is CancelConnecting -> machine.reportCanceled(sideEffect.actor())
        is FailProcessing -> {
          // Same as the end of FailCapturing, but without calling stopCapture.
          machine.fail(sideEffect.exception())
          // Of the failure effects, FailConnecting calls only report, so fail runs just for
          // capture and processing failures.
          machine.report(sideEffect.exception())
        }
      }
    }
  }
}
