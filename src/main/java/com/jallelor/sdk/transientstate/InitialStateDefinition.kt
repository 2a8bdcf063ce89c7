package com.jallelor.sdk.transientstate

import com.jallelor.sdk.transientstate.FlowMachine.GraphEffect
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.Canceled
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.Failed
import com.jallelor.sdk.transientstate.FlowMachine.GraphEvent.StreamConnecting
import com.jallelor.sdk.transientstate.FlowMachine.GraphState
import com.jallelor.sdk.transientstate.FlowMachine.GraphState.Initial
import com.tinder.StateMachine

/**
 * Registers the transitions that leave the Initial state. Each event type gets its own handler, and each
 * handler is bound to this builder.
 */
internal object InitialStateDefinition :
    (StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Initial>) -> Unit {

  /**
   * Entry point handed to state(...) in FlowMachine; it forwards to defineStates so the rules run
   * with the builder as receiver.
   */
  override fun invoke(builder: StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Initial>) =
      builder.defineStates()

  /**
   * The Initial state leaves on StreamConnecting, Canceled or Failed. Canceled and Failed both go to Ended.
   * Any other event type has no transition from here.
   */
  fun StateMachine.GraphBuilder<GraphState, GraphEvent, GraphEffect>.StateDefinitionBuilder<Initial>.defineStates() {
    // InitialStreamConnectingTransition is a lambda with the builder as receiver, so calling it
    // with this yields the handler; it moves to Connecting with ResetStream.
    on(StateMachine.Matcher.any(StreamConnecting::class.java), InitialStreamConnectingTransition(this))
    // Canceled and Failed here yield the Connecting-phase effects, the same types that Connecting
    // and Connected produce.
    on(StateMachine.Matcher.any(Canceled::class.java), InitialCanceledTransition(this))
    on(StateMachine.Matcher.any(Failed::class.java), InitialFailedTransition(this))
  }
}
