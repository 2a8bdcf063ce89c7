/*
 * Exception types for crypto failures and key-pair load failures, each wrapping its cause.
 */
package com.jallelor.sdk.errors

class CryptoException(cause: Throwable) : Exception(cause)

class KeyStoreManagerException(message: String, cause: Throwable? = null) : Exception(message, cause)
