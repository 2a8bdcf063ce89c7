package com.jallelor.sdk.contract

/** Hands the camera's frames to the analyzer of the current claim step. */
interface SessionStream {
    fun stop()
}
