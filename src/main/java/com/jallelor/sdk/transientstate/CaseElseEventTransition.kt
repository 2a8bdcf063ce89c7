package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.BreakEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.ElseEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.CaseState
import com.tinder.StateMachine

/**
 * Transition used by the CaseState definition for an ElseEvent: it returns to ForState with
 * BreakEffect, which emits Connected and then a Status event.
 */
internal class CaseElseEventTransition(
    private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<CaseState>
) : (CaseState, ElseEvent) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
  /**
   * The with(builder) block supplies transitionTo from the definition builder.
   */
  override fun invoke(state: CaseState, input: ElseEvent): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> =
      with(builder) { state.transitionTo(GraphState.ForState, BreakEffect) }
}
