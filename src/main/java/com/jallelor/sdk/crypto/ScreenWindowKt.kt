/*
 * Window extensions that keep the screen on or override its brightness. The brightness helpers
 * reassign attributes so that the window applies the edited layout params.
 */
package com.jallelor.sdk.crypto

import android.view.Window
import android.view.WindowManager

internal fun Window.setKeepScreenOn(enabled: Boolean) {
    if (enabled) {
        addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

internal fun Window.setFullBrightness(enabled: Boolean) {
    attributes = attributes.apply {
        if (enabled) {
            screenBrightness = 1f
        } else {
            // This negative sentinel drops the override and returns to the user's brightness
            // setting.
            screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
    }
}

internal fun Window.setScreenBrightness(screenBrightness: Float) {
    this.attributes = attributes.apply {
        this.screenBrightness = screenBrightness
    }
}
