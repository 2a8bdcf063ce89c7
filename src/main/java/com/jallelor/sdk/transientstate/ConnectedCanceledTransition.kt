package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.CancelConnecting
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.Canceled
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.Connected
import com.tinder.StateMachine

/**
 * Canceled handling from Connected. It mirrors the Initial version: it moves to Ended and
 * hands the actor to a CancelConnecting effect.
 */
internal class ConnectedCanceledTransition(
    private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Connected>
) : (Connected, Canceled) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
  /**
   * The with(builder) block supplies transitionTo from the definition builder.
   */
  override fun invoke(state: Connected, input: Canceled): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> =
      with(builder) { state.transitionTo(GraphState.Ended, CancelConnecting(input.actor())) }
}
