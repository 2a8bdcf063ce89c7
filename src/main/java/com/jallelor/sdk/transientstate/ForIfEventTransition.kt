package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.CaseEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.IfEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.ForState
import com.tinder.StateMachine

/**
 * IfEvent handling from ForState. It mirrors the TryState version: it moves to NewState and
 * renders the actor through a CaseEffect.
 */
internal class ForIfEventTransition(
    private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<ForState>
) : (ForState, IfEvent) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
  /**
   * The with(builder) block supplies transitionTo from the definition builder.
   */
  override fun invoke(state: ForState, input: IfEvent): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> =
      with(builder) { state.transitionTo(GraphState.NewState, CaseEffect(input.actor())) }
}
