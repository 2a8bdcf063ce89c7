package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.LightingState

// Two states count as unchanged only when they are the same instance.
internal object LightingStateEqualityFunction : (LightingState?, LightingState?) -> Boolean {

    /**
     * Returns true for two nulls, so repeated nulls count as unchanged.
     */
    override fun invoke(previous: LightingState?, current: LightingState?): Boolean {
        // Compares references, so a new state with equal content still passes distinctUntilChanged
        // and is handled again.
        return current === previous
    }
}
