package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.CaseInput
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.IfEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.NewEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.TryState
import com.tinder.StateMachine

/**
 * Registers the transitions that leave TryState. Each event type gets its own handler, and each
 * handler is bound to this builder.
 */
internal object DoStateDefinition :
    (StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<TryState>) -> Unit {

  override fun invoke(builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<TryState>) =
      builder.defineStates()

  /**
   * TryState leaves on CaseInput, IfEvent or NewEvent. IfEvent and NewEvent both go to NewState.
   * Any other event type has no transition from here.
   */
  fun StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<TryState>.defineStates() {
    val caseTransition = TryStateCaseTransition(this)
    on(StateMachine.Matcher.any(CaseInput::class.java), caseTransition)
    val ifTransition = IfEventTransition(this)
    on(StateMachine.Matcher.any(IfEvent::class.java), ifTransition)
    val newTransition = NewEventTransition(this)
    on(StateMachine.Matcher.any(NewEvent::class.java), newTransition)
  }
}
