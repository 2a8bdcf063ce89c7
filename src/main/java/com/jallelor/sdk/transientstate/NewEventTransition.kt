package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.ElseEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.NewEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.TryState

/**
 * Transition from [GraphState.ElseState] taken on a [GraphEvent.NewEvent].
 */
internal val ElseNewEventTransition: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.ElseState>.() -> (GraphState.ElseState.(GraphEvent.NewEvent) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect>) =
    {
        { event -> transitionTo(GraphState.NewState, GraphEffect.IfAction(event.value)) }
    }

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
