package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.ElseEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.NewEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.TryState
import com.tinder.StateMachine

/**
 * Transition used by the TryState definition when a NewEvent arrives: it moves to NewState and
 * carries the event's exception along as an ElseEffect.
 */
internal class NewEventTransition(
    private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<TryState>
) : (TryState, NewEvent) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
  /**
   * The with(builder) block is required because transitionTo is a member of the state definition
   * builder, not of TryState.
   */
  override fun invoke(state: TryState, input: NewEvent): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> =
      with(builder) { state.transitionTo(GraphState.NewState, ElseEffect(input.exception())) }
}
