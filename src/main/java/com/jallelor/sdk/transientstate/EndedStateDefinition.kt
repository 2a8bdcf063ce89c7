package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.Ended
import com.tinder.StateMachine

/**
 * Definition for Ended. Nothing is registered for it, so once the machine reaches Ended
 * every later event fails to match.
 */
internal object EndedStateDefinition :
    (StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Ended>) -> Unit {

  /**
   * The shape matches the other definitions so it can be passed to the same state builder.
   */
  override fun invoke(builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Ended>) =
      builder.defineStates()

  // No transitions leave this state.
  fun StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Ended>.defineStates() {}
}
