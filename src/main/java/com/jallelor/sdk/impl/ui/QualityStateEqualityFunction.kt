package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.events.QualityState

// Two states count as unchanged only when they are the same instance.
internal object QualityStateEqualityFunction : (QualityState?, QualityState?) -> Boolean {

    /**
     * Returns true for two nulls, so repeated nulls count as unchanged.
     */
    override fun invoke(previous: QualityState?, current: QualityState?): Boolean {
        // Compares references, so an equal but new state still reaches the collector.
        return current === previous
    }
}
