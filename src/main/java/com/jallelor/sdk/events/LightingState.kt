package com.jallelor.sdk.events

/**
 * Where a LIVENESS capture stands for the user.
 */
enum class LightingState { NO_FACE, TOO_FAR, TOO_CLOSE, READY, FINISHED }
