package com.jallelor.sdk.crypto

import com.jallelor.sdk.cameray.Orientation

internal object OrientationMapper {
    /** The orientation of the camera's image relative to the display: sensor angle plus display angle. */
    fun map(sensorOrientation: Int, display: Orientation): Orientation {
        // The second modulo keeps negative sums in 0..359; for example 270 + 180 = 450 gives 90.
        val angle = ((sensorOrientation + display.angleDegrees) % 360 + 360) % 360
        // Rounds down to a multiple of 90, so 135 gives 90; first() throws if no entry has that
        // angle.
        return Orientation.entries.first { it.angleDegrees == angle / 90 * 90 }
    }
}
