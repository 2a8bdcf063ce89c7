package com.jallelor.sdk.helpers

import com.jallelor.sdk.messages.Outcome
import java.util.HashMap
import kotlin.reflect.KClass

/**
 * Passes each message to the handler registered for its class. Empty messages and
 * messages without a registered handler are rejected.
 */
internal class MessageDispatcher(
    private val handlers: HashMap<KClass<out Outcome>, (Outcome) -> Unit>
                                ) {

    fun getHandlers() = handlers

    @Throws(Exception::class)
    fun dispatch(packet: Outcome) {
        when {
            // An empty outcome is rejected even if a handler is registered for its class.
            packet is Outcome.EmptyOutcome -> {
                throw Exception("Received unknown message")
            }
            // The lookup uses the exact runtime class, so a handler registered for a supertype
            // does not match a subclass.
            handlers.containsKey(packet::class) -> {
                handlers.get(packet::class)?.invoke(packet)
            }
            else -> throw Exception("Received unknown message")
        }
    }
}
