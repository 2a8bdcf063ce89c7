package com.ixrerex.commons.utils

import android.content.Context

/**
 * smallestScreenWidthDp ignores orientation, so a tablet stays a tablet when turned.
 */
object DeviceRotationManager {

    /**
     * A device whose smallest screen width is at least 600 dp.
     */
    @JvmStatic
    fun isTabletDevice(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
}
