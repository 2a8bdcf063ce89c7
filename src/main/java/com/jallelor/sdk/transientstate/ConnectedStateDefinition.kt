/*
 * Supplies the block the graph builder runs for Connected: invoke forwards to the defineStates
 * extension, which registers one handler per event class. Each handler object captures this same
 * builder, so it can call transitionTo inside with(builder).
 */
package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.Canceled
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.ClaimReceived
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.Failed
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.Connected
import com.tinder.StateMachine

/**
 * Registers the transitions that leave Connected. A ClaimReceived moves on to Claimed, while a Canceled
 * or Failed ends in Ended.
 */
internal object ConnectedStateDefinition :
    (StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Connected>) -> Unit {

  override fun invoke(builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Connected>) =
      builder.defineStates()

  fun StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Connected>.defineStates() {
    // Matcher.any matches on the event's class, so every ClaimReceived instance reaches this
    // handler. An event of an unregistered type, such as StreamConnecting, gets no transition
    // while the machine is in Connected.
    on(StateMachine.Matcher.any(ClaimReceived::class.java), ConnectedClaimReceivedTransition(this))
    on(StateMachine.Matcher.any(Canceled::class.java), ConnectedCanceledTransition(this))
    on(StateMachine.Matcher.any(Failed::class.java), ConnectedFailedTransition(this))
  }
}
