package com.jallelor.sdk.events

/**
 * What the user or the screen did on the GENUINE_PRESENCE_ASSURANCE overlay.
 */
enum class OverlayEvent { READY, TAP_TO_START, COUNTDOWN_COMPLETE }
