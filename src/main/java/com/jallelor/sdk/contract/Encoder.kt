/*
 * A frame encoder that the session can stop.
 */
package com.jallelor.sdk.contract

interface Encoder {
    fun stop()
}
