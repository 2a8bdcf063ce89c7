package com.jallelor.sdk.cameray

/**
 * A screen or image orientation, clockwise from portrait.
 */
enum class Orientation(val angleDegrees: Int) {
    PORTRAIT(0), LANDSCAPE(90), REVERSE_PORTRAIT(180), REVERSE_LANDSCAPE(270);

    /**
     * Only PORTRAIT counts; REVERSE_PORTRAIT gives false.
     */
    val isPortrait: Boolean get() = this == PORTRAIT
}
