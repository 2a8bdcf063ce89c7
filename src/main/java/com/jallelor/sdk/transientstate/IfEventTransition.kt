package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.CaseEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.IfEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.TryState

/**
 * Transition from [GraphState.ElseState] taken on an [GraphEvent.IfEvent].
 */
internal val ElseIfEventTransition: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.ElseState>.() -> (GraphState.ElseState.(GraphEvent.IfEvent) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect>) =
    {
        { event -> transitionTo(GraphState.NewState, GraphEffect.DoAction(event.value)) }
    }

/**
 * Transition used by the TryState definition for an IfEvent: it moves to NewState and hands the
 * event's actor to a CaseEffect.
 */
internal class IfEventTransition(
    private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<TryState>
) : (TryState, IfEvent) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
  /**
   * The with(builder) block brings transitionTo into scope, because it is defined on the
   * definition builder.
   */
  override fun invoke(state: TryState, input: IfEvent): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> =
      with(builder) { state.transitionTo(GraphState.NewState, CaseEffect(input.actor())) }
}
