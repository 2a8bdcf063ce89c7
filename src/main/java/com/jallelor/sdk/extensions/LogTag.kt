package com.jallelor.sdk.extensions

/** The log tag of this object: its class's simple name. */
internal fun Any.logTag(): String = javaClass.simpleName
