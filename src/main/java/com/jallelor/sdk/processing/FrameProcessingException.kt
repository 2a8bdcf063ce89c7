/*
 * The checked failure of processFrame, wrapping the runtime error that caused it.
 */
package com.jallelor.sdk.processing

class FrameProcessingException(message: String, cause: Throwable? = null) : Exception(message, cause)
