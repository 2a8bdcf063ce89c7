package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.tinder.StateMachine
import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect.CancelConnecting
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.Canceled
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.Initial

/**
 * Transition from [GraphState.Processing] taken on an [GraphEvent.Canceled].
 */
internal val ElseIfEventTransition: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<GraphState.Processing>.() -> (GraphState.Processing.(GraphEvent.Canceled) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect>) =
    {
        { event -> transitionTo(GraphState.Ended, GraphEffect.CancelProcessing(event.value)) }
    }

/**
 * Transition used by the Initial definition for a Canceled: it moves to Ended and hands the
 * event's actor to a CancelConnecting effect.
 */
internal class IfEventTransition(
    private val builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Initial>
) : (Initial, Canceled) -> StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> {
  /**
   * The with(builder) block brings transitionTo into scope, because it is defined on the
   * definition builder.
   */
  override fun invoke(state: Initial, input: Canceled): StateMachine.Graph.State.TransitionTo<GraphState, GraphEffect> =
      with(builder) { state.transitionTo(GraphState.Ended, CancelConnecting(input.actor())) }
}
