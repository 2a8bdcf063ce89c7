package com.jallelor.sdk.state

import com.jallelor.sdk.Actor
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.contract.FlowController
import kotlinx.coroutines.flow.StateFlow

/**
 * A session's state, as its [FlowController] moves it, with the means to start and cancel it.
 */
internal class StateFlowHolder(
    val token: String,
    val state: StateFlow<JalleLorState>,
    private val controller: FlowController,
) {
    fun start() = controller.start()

    /**
     * The actor tells the controller who asked for the cancel; OpenedSession passes APP.
     */
    fun cancel(actor: Actor) = controller.cancel(actor)
}
