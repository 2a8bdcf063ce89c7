/*
 * Carries the capture's progress and the seconds elapsed so far.
 */
package com.jallelor.sdk.events

data class FaceState(val progress: Double, val elapsedSeconds: Double)
