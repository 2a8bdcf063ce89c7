package com.jallelor.sdk.events

/**
 * The analysis of one GENUINE_PRESENCE_ASSURANCE frame.
 */
data class QualityState(val status: String?, val quality: Double?, val faceFound: Boolean)
