package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.FailConnecting
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.Failed
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.Initial
import com.tinder.StateMachine

/**
 * Transition used by the Initial definition when a Failed event arrives: it moves to Ended and
 * carries the event's exception along as a FailConnecting effect.
 */
internal class InitialFailedTransition(
    private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Initial>
) : (Initial, Failed) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
  /**
   * The with(builder) block is required because transitionTo is a member of the state definition
   * builder, not of Initial.
   */
  override fun invoke(state: Initial, input: Failed): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> =
      with(builder) { state.transitionTo(GraphState.Ended, FailConnecting(input.exception())) }
}
