package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.ElseEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.NewEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.ForState
import com.tinder.StateMachine

/**
 * NewEvent handling from ForState. It mirrors the TryState version: it moves to NewState and
 * reports the exception through an ElseEffect.
 */
internal class ForNewEventTransition(
    private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<ForState>
) : (ForState, NewEvent) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
  /**
   * The exception is read while the transition is built, so ElseEffect holds that exception value.
   */
  override fun invoke(state: ForState, input: NewEvent): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> =
      with(builder) { state.transitionTo(GraphState.NewState, ElseEffect(input.exception())) }
}
