package com.jallelor.sdk.transientstate

import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.crypto.simpleNameOf
import com.jallelor.sdk.streaming.FaceEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.BreakEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.CaseEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.CatchEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.ClassAction
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.ConstEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.DoAction
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.ElseEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.FinalAction
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.ForEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.GotoAction
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.IfAction
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.NewEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.ThisEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.TryEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine
import java.util.Objects
import kotlinx.coroutines.launch

/**
 * Runs the side effect of every valid transition. The effects run inside coroutines launched on
 * the machine, not on the thread that made the transition.
 */
internal class TransitionHandler(
    private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>,
    private val machine: FlowMachine
) : (StateMachine.Transition<out GraphState, out GraphEvent, out GraphEffect>) -> Unit {

  override fun invoke(transition: StateMachine.Transition<out GraphState, out GraphEvent, out GraphEffect>) {
    // Invalid transitions are ignored, so an event with no registered edge has no effect here.
    if (transition !is StateMachine.Transition.Valid) return
    // The side effect is captured before launching. Because it is a local val, the smart casts
    // inside the coroutine work.
    val sideEffect = transition.sideEffect
    // These calls discard their results and have no effect on what follows.
    builder.simpleNameOf()
    Objects.toString(transition.toState)
    Objects.toString(sideEffect)
    machine.launch {
      // A valid transition can still have no side effect. In that case the coroutine does nothing.
      if (sideEffect == null) return@launch
      when (sideEffect) {
        is NewEffect -> {
          // For this effect, prepare runs before fail and report, and fail comes before report.
          // Both calls receive the same exception.
          machine.prepare()
          machine.fail(sideEffect.exception())
          machine.report(sideEffect.exception())
        }
        is DoAction -> {
          // Pending work is flushed before the actor is rendered, so renders happen in order.
          machine.flushPending()
          machine.render(sideEffect.actor())
        }
        is ForEffect -> {
          // Same sequence as DoAction, with prepare added first.
          machine.prepare()
          machine.flushPending()
          machine.render(sideEffect.actor())
        }
        is ThisEffect -> machine.applyThis(sideEffect)
        is FinalAction -> machine.finishFinal(sideEffect)
        is ConstEffect -> machine.applyEvent(transition.event)
        is BreakEffect -> {
          // Connected is emitted on currentState before the Status event, so anyone observing both
          // sees the state change first.
          machine.sessionOf().currentState.emit(JalleLorState.Connected)
          machine.sessionOf().events().emit(FaceEvent.Status(machine.snapshotOf()))
        }
        is CatchEffect -> machine.retryOf().tryAgain()
        is ClassAction -> machine.sessionOf().events().emit(FaceEvent.Reset)
        is ElseEffect -> machine.report(sideEffect.exception())
        is GotoAction -> machine.navigate(sideEffect)
        is TryEffect -> machine.startTry()
        is CaseEffect -> machine.render(sideEffect.actor())
        is IfAction -> {
          // Same as the end of NewEffect, but without calling prepare.
          machine.fail(sideEffect.exception())
          machine.report(sideEffect.exception())
        }
      }
    }
  }
}
