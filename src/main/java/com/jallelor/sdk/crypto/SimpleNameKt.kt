package com.jallelor.sdk.crypto

/**
 * Returns the simple class name of this object.
 */
internal fun Any.simpleNameOf(): String = javaClass.simpleName
