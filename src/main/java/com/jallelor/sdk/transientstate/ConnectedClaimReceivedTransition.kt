package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.LaunchCapture
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.ClaimReceived
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.Connected
import com.tinder.StateMachine

/**
 * Transition used by the Connected definition for a ClaimReceived event: it moves to Claimed with LaunchCapture,
 * and that effect later applies the triggering event.
 */
internal class ConnectedClaimReceivedTransition(
    private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Connected>
) : (Connected, ClaimReceived) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
  /**
   * The with(builder) block supplies transitionTo from the definition builder.
   */
  override fun invoke(state: Connected, input: ClaimReceived): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> =
      with(builder) { state.transitionTo(GraphState.Claimed, LaunchCapture) }
}
