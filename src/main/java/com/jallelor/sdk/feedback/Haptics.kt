/*
 * Plays fixed vibration waveforms, and does nothing when the device has no vibrator.
 */
package com.jallelor.sdk.feedback

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Short vibrations that tell the user how the capture goes.
 */
class Haptics(context: Context) {
    enum class Pattern(val timings: LongArray) {
        SUCCESS(longArrayOf(0, 60, 80, 60)),
        WARNING(longArrayOf(0, 200))
    }

    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

    fun vibrate(pattern: Pattern) {
        // The timings alternate off and on in ms, starting with a delay; a repeat index of -1
        // plays the waveform once.
        if (vibrator?.hasVibrator() == true) vibrator.vibrate(VibrationEffect.createWaveform(pattern.timings, -1))
    }
}
