/*
 * Singleton events telling whether the result UI is active or inactive.
 */
package com.jallelor.sdk.events

sealed class ResultEvent {
    object UiStateActive : ResultEvent()
    object UiStateInactive : ResultEvent()
}
