/*
 * A running camera source that the session can stop.
 */
package com.jallelor.sdk.contract

interface CameraFeed {
    fun stop()
}
