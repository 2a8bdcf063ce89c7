package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.IfEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.NewEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.TryInput
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.Connected
import com.tinder.StateMachine

/**
 * Registers the transitions that leave Connected. A TryInput moves on to Claimed, while an IfEvent
 * or NewEvent ends in Ended.
 */
internal object ForStateDefinition :
    (StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Connected>) -> Unit {

  override fun invoke(builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Connected>) =
      builder.defineStates()

  /**
   * Each handler keeps this builder, which is why the handlers are created inside the builder
   * receiver scope.
   */
  fun StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Connected>.defineStates() {
    val tryTransition = TryEventTransition(this)
    on(StateMachine.Matcher.any(TryInput::class.java), tryTransition)
    val ifTransition = ForIfEventTransition(this)
    on(StateMachine.Matcher.any(IfEvent::class.java), ifTransition)
    val newTransition = ForNewEventTransition(this)
    on(StateMachine.Matcher.any(NewEvent::class.java), newTransition)
  }
}
