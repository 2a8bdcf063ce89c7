/*
 * Builds ValueAnimators for float, int, color and circular-path values, handing each frame's
 * animated value to a caller-supplied callback. The float and int builders share
 * applyRepeatParamsIfNeeded for repeat settings. The orbit builder reuses the float builder to
 * sweep y between radius and -radius, and derives x from the circle equation. The factory does not
 * call start() on the animators it returns.
 */
package com.jallelor.sdk.crypto

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.PointF
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.sqrt

internal object AnimatorFactory {
    fun createFloatAnimator(
        start: Float,
        end: Float,
        duration: Long,
        repeatCount: Int = 0,
        repeatMode: Int = ValueAnimator.RESTART,
        onFloatUpdate: (Float) -> Unit,
    ) = ValueAnimator
        .ofFloat(start, end)
        .setDuration(duration)
        .applyRepeatParamsIfNeeded(repeatCount, repeatMode)
        .apply {
            // ofFloat yields Float values, so the cast in notifyFloatUpdate matches.
            addUpdateListener { onFloatUpdate.notifyFloatUpdate(this) }
        }

    fun createIntAnimator(
        from: Int,
        to: Int,
        duration: Long,
        repeatCount: Int = 0,
        repeatMode: Int = ValueAnimator.RESTART,
        onIntUpdate: (Int) -> Unit,
    ): ValueAnimator = ValueAnimator
        .ofInt(from, to)
        .setDuration(duration)
        .applyRepeatParamsIfNeeded(repeatCount, repeatMode)
        .apply {
            addUpdateListener { onIntUpdate.notifyIntUpdate(this) }
        }

    fun createArgbAnimator(
        from: Int,
        to: Int,
        duration: Long,
        onValueUpdate: (Int) -> Unit,
    ): ValueAnimator = ValueAnimator
        .ofArgb(from, to)
        .setDuration(duration)
        .apply {
            // Color fades ease in and out, and unlike the float and int builders they never
            // repeat.
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { onValueUpdate.notifyValueUpdate(this) }
        }

    fun createOrbitAnimator(
        radius: Float,
        duration: Long,
        onValueUpdate: (PointF) -> Unit,
        onEnd: () -> Unit,
    ): ValueAnimator {
        // Sign of the x offset; flipped on every repeat so the point traces the other half of the circle
        var yDir = 1f

        // A repeat count of 2 with REVERSE gives three passes. Pass one runs the right half from
        // top to bottom. Pass two runs the left half back to the top. Pass three runs the right
        // half again and ends at -radius.
        return createFloatAnimator(
            radius,
            -radius,
            duration,
            2,
            ValueAnimator.REVERSE,
        ) {
            val y = it
            val x =
                sqrt(radius * radius - y * y) * yDir
            onValueUpdate(PointF(x, y))
        }.apply {
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationRepeat(animation: Animator) {
                    yDir *= -1f
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Android also calls onAnimationEnd after cancel(), so onEnd runs whether the
                    // orbit completes or is cancelled.
                    onEnd()
                }
            })
        }
    }

    private fun Function1<Float, Unit>.notifyFloatUpdate(animator: ValueAnimator) {
        this((animator.animatedValue as Float))
    }

    private fun Function1<Int, Unit>.notifyIntUpdate(animator: ValueAnimator) {
        this((animator.animatedValue as Int))
    }

    /**
     * ofArgb produces packed Int colors, so the value is cast to Int.
     */
    private fun Function1<Int, Unit>.notifyValueUpdate(animator: ValueAnimator) {
        this((animator.animatedValue as Int))
    }

    private fun ValueAnimator.applyRepeatParamsIfNeeded(repeatCount: Int, repeatMode: Int) = apply {
        // A count of 0, or a negative count other than INFINITE (-1), leaves the animator's
        // defaults in place, so repeatMode is then ignored.
        if (repeatCount > 0 || repeatCount == ValueAnimator.INFINITE) {
            this.repeatCount = repeatCount
            this.repeatMode = repeatMode
        }
    }
}
