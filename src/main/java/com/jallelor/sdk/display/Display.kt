/*
 * Counts a screen whose size class is large or bigger as a tablet.
 */
package com.jallelor.sdk.display

import android.content.Context
import android.content.res.Configuration

internal fun Context.isTablet(): Boolean =
    (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
