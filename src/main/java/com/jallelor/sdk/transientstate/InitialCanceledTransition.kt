package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.CancelConnecting
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.Canceled
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.Initial
import com.tinder.StateMachine

/**
 * Transition used by the Initial definition for a Canceled event: it moves to Ended and hands the
 * event's actor to a CancelConnecting effect.
 */
internal class InitialCanceledTransition(
    private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Initial>
) : (Initial, Canceled) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
  /**
   * The with(builder) block brings transitionTo into scope, because it is defined on the
   * definition builder.
   */
  override fun invoke(state: Initial, input: Canceled): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> =
      with(builder) { state.transitionTo(GraphState.Ended, CancelConnecting(input.actor())) }
}
