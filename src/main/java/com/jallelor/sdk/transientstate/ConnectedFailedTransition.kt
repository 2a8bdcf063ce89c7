package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.FailConnecting
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.Failed
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.Connected
import com.tinder.StateMachine

/**
 * Failed handling from Connected. It mirrors the Initial version: it moves to Ended and
 * reports the exception through a FailConnecting effect.
 */
internal class ConnectedFailedTransition(
    private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Connected>
) : (Connected, Failed) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
  /**
   * The exception is read while the transition is built, so FailConnecting holds that exception value.
   */
  override fun invoke(state: Connected, input: Failed): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> =
      with(builder) { state.transitionTo(GraphState.Ended, FailConnecting(input.exception())) }
}
