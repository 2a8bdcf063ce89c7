package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.NewState
import com.tinder.StateMachine

/**
 * Definition for NewState. Nothing is registered for it, so once the machine reaches NewState
 * every later event fails to match.
 */
internal object ElseStateDefinition :
    (StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<NewState>) -> Unit {

  /**
   * The shape matches the other definitions so it can be passed to the same state builder.
   */
  override fun invoke(builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<NewState>) =
      builder.defineStates()

  // No transitions leave this state.
  fun StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<NewState>.defineStates() {}
}
