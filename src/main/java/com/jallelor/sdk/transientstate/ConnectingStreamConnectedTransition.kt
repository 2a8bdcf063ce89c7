package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.SendClaim
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.StreamConnected
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.Connecting
import com.tinder.StateMachine

/**
 * Transition used by the Connecting state's definition for a StreamConnected event: it moves to Connected with
 * SendClaim, which emits Connected and then a Status event.
 */
internal class ConnectingStreamConnectedTransition(
    private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Connecting>
) : (Connecting, StreamConnected) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
  /**
   * The with(builder) block supplies transitionTo from the definition builder.
   */
  override fun invoke(state: Connecting, input: StreamConnected): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> =
      with(builder) { state.transitionTo(GraphState.Connected, SendClaim) }
}
