/*
 * Raised by EncoderSession.encode when a frame cannot be encoded.
 */
package com.jallelor.sdk.codec

class EncoderException(message: String, cause: Throwable? = null) : Exception(message, cause)
