/*
 * Holds a set of integer sensor type codes as a value type.
 */
package com.jallelor.sdk.state

data class SensorTypes(val types: Set<Int>)
