package com.jallelor.sdk.core

/** Settings that the library's own wrappers pass with the claim. */
class InternalOptions
