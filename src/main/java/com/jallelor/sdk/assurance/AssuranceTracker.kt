package com.jallelor.sdk.assurance

import android.content.Context
import android.view.accessibility.AccessibilityManager

/**
 * Tells whether the on-screen face guide is followed by sight: it is off while a screen reader
 * explores the screen by touch.
 */
class AssuranceTracker(context: Context) {
    /**
     * Without the service, isEnabled is true. Only touch exploration that is turned on turns it
     * off.
     */
    private val accessibility = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?

    val isEnabled: Boolean
        get() = accessibility?.isTouchExplorationEnabled != true
}
