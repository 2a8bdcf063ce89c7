package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.CaseInput
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.IfEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.NewEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.Initial
import com.tinder.StateMachine

/**
 * Registers the transitions that leave the Initial state. Each event type gets its own handler, and each
 * handler is bound to this builder.
 */
internal object DoStateDefinition :
    (StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Initial>) -> Unit {

  override fun invoke(builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Initial>) =
      builder.defineStates()

  /**
   * The Initial state leaves on CaseInput, IfEvent or NewEvent. IfEvent and NewEvent both go to Ended.
   * Any other event type has no transition from here.
   */
  fun StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Initial>.defineStates() {
    val caseTransition = TryStateCaseTransition(this)
    on(StateMachine.Matcher.any(CaseInput::class.java), caseTransition)
    val ifTransition = IfEventTransition(this)
    on(StateMachine.Matcher.any(IfEvent::class.java), ifTransition)
    val newTransition = NewEventTransition(this)
    on(StateMachine.Matcher.any(NewEvent::class.java), newTransition)
  }
}
