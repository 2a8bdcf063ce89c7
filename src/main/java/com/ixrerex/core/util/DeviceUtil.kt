package com.ixrerex.core.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration

/**
 * Facts about the device and the app the SDK runs in.
 */
object DeviceUtil {

    /**
     * Only UI_MODE_NIGHT_YES counts; an undefined night mode gives false.
     */
    @JvmStatic
    fun isDarkModeActive(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /**
     * True for a debuggable build of the app.
     */
    @JvmStatic
    fun isDebug(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
