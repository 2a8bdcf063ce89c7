/*
 * Models the possible outcomes as a sealed set, so a when over an Outcome can cover every case
 * without an else branch.
 */
package com.jallelor.sdk.messages

internal sealed interface Outcome {
    class CodeOutcome(val code: Int) : Outcome
    class InternalCodeOutcome(val internalCode: String) : Outcome
    class FeedbackOutcome(
        val code: Int,
        val flag: Boolean,
        val userFeedbackCode: String,
    ) : Outcome
    class PayloadOutcome(
        index: Int,
        val payload: Payload,
        val sequence: Int,
    ) : Outcome
    object EmptyOutcome: Outcome
}
