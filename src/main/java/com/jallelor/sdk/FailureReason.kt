package com.jallelor.sdk

/**
 * Why the server refused a capture: its feedback code and message.
 */
data class FailureReason(val code: String, val message: String)
