package com.jallelor.sdk.impl.ui

// True when the first flag is set and the second one is not.
internal class AndNotFunction : suspend (Boolean, Boolean) -> Boolean {

    /**
     * Returns false whenever the second flag is set, whatever the first.
     */
    override suspend fun invoke(first: Boolean, second: Boolean): Boolean {
        return first && !second
    }
}
