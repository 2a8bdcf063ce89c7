/*
 * Recognises the redirect deep link that ends the third-party digital identity step, and turns
 * retry reason codes into localized messages for the scan part's retry screen.
 */
package ixrerex.digitalidentity

import android.content.Context
import android.net.Uri
import com.ixrerex.digitalidentity.R
import com.ixrerex.sdk.retry.IxrerexRetryReasonDigitalIdentity

internal object DigitalIdentityHelper {

    /**
     * True only when the link's host is exactly ixrerex-di-redirect. Scheme, path and query are
     * not checked.
     */
    internal fun isRedirect(deeplink: Uri): Boolean {
        return hasRedirectHost(deeplink)
    }

    private fun hasRedirectHost(deepLink: Uri) = deepLink.host == "ixrerex-di-redirect"

    internal fun getRetryMessage(code: Int, context: Context): String {
        // Code 2 is the value the scan part assigns to a user cancellation outcome. Any code not
        // matched here gets the unknown-retry text.
        return when (code) {
            2 -> context.getString(R.string.ixrerex_error_case_cancelled)
            IxrerexRetryReasonDigitalIdentity.EXPIRED.code -> context.getString(R.string.ixrerex_di_retry_expire)
            IxrerexRetryReasonDigitalIdentity.THIRD_PARTY_VERIFICATION_ERROR.code -> context.getString(R.string.ixrerex_di_retry_third_party_verification_error)
            IxrerexRetryReasonDigitalIdentity.SERVICE_ERROR.code -> context.getString(R.string.ixrerex_di_retry_service_error)
            else -> context.getString(R.string.ixrerex_di_retry_unknown)
        }
    }
}
