/*
 * A checked wrapper around a throwable; its message is the cause's toString.
 */
package com.jallelor.sdk.security

class EncryptionException(cause: Throwable) : Exception(cause)
