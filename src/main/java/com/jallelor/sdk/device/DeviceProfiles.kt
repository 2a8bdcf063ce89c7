/*
 * Builds one DeviceProfile from the Build fields, lazily, and shares it through getInstance.
 */
package com.jallelor.sdk.device

import android.os.Build

class DeviceProfiles private constructor() {
    val profile = DeviceProfile(Build.MANUFACTURER.orEmpty(), Build.MODEL.orEmpty(), Build.VERSION.SDK_INT)

    companion object {
        private val shared by lazy { DeviceProfiles() }
        fun getInstance() = shared
    }
}
