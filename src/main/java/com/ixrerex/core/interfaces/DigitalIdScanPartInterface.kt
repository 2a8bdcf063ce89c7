package com.ixrerex.core.interfaces

import android.net.Uri

/**
 * What the app's web view reads from and tells a digital-identity scan part: the page to show ([html] with its
 * [baseUrl]), the start of the third-party verification and the deep links it receives.
 */
interface DigitalIdScanPartInterface {

    var baseUrl: String

    var html: String

    /** Returns true when the scan part handled [deepLink]. */
    fun consume(deepLink: Uri): Boolean

    fun thirdPartyVerificationStarted()
}
