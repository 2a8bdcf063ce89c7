package com.jallelor.sdk.core

/** Settings that the library's own wrappers pass; every entry is sent with the claim. */
class InternalOptions(val params: Map<String, String> = emptyMap())
