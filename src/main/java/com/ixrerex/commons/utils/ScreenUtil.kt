package com.ixrerex.commons.utils

import android.content.Context

/**
 * Adding 0.5 rounds to nearest: 3 dp at density 1.5 gives 5 px.
 */
object ScreenUtil {

    /**
     * Density-independent pixels in screen pixels, rounded.
     */
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
