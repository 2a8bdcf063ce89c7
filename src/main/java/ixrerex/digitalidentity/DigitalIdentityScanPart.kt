/*
 * Runs the digital identity step as a web flow driven by backend calls and deep links. Starting or
 * retrying sends PREPARE and requests the web content. The result of that request stores the HTML
 * and a base URL, then moves the step to DIGITAL_IDENTITY_VIEW. Once the page reports that
 * third-party verification has begun, the redirect deep link is accepted and the outcome is
 * requested. The outcome result either marks the part complete or sends RETRY with a reason code
 * and message.
 */
package ixrerex.digitalidentity

import android.net.Uri
import com.ixrerex.analytics.Analytics
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.commons.log.Log
import com.ixrerex.core.Controller
import com.ixrerex.core.api.calls.DigitalIdentityOutcomeCall
import com.ixrerex.core.api.calls.DigitalIdentityWebContentResult
import com.ixrerex.core.api.calls.DigitalIdentityWebViewCall
import com.ixrerex.core.interfaces.DigitalIdScanPartInterface
import com.ixrerex.core.models.ApiCallDataModel
import com.ixrerex.core.models.DigitalIdScanPartModel
import com.ixrerex.core.network.ApiBinding
import com.ixrerex.core.network.ApiCall
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.core.util.DeviceUtil
import com.ixrerex.core.util.LocaleUtil
import com.ixrerex.core.util.getBcp47
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexScanMode
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReason
import com.ixrerex.sdk.retry.IxrerexRetryReasonDigitalIdentity
import com.ixrerex.sdk.views.IxrerexAnimationView
import java.util.Locale
import org.json.JSONObject

class DigitalIdentityScanPart(
    controller: Controller,
    credential: IxrerexIDCredential,
    scanPartModel: DigitalIdScanPartModel,
    scanPartInterface: IxrerexScanPartInterface
) : ScanPart<DigitalIdScanPartModel>(controller, credential, scanPartModel, scanPartInterface), DigitalIdScanPartInterface, ApiBinding {

    override val scanMode = IxrerexScanMode.WEB

    override val isCancelable = true

    override val hasFallback = false

    /**
     * Lists the two call types whose results onResult tells apart in its when branches.
     */
    override val bindingClasses
        get() = arrayOf<Class<out ApiCall<*>>>(
            DigitalIdentityWebViewCall::class.java,
            DigitalIdentityOutcomeCall::class.java
        )

    /**
     * onResult assigns both before it sends DIGITAL_IDENTITY_VIEW, so anything reacting to that
     * step finds them filled. Until the first successful content call, both stay empty.
     */
    override var baseUrl: String = ""
    override var html: String = ""

    private fun startWebView() {
        sendScanStep(IxrerexScanStep.PREPARE)

        val token = controller.authorizationModel.token
        val diSubtype = scanPartModel.selectionModel.digitalDocumentType.type
        // Falls back to en-US when no locale can be resolved from the context.
        val locale = LocaleUtil.getLocale(controller.context)?.getBcp47() ?: "en-US"
        val darkMode = DeviceUtil.isDarkModeActive(controller.context)

        // The response comes back through onResult as DigitalIdentityWebViewCall. The data map of
        // that call supplies the jwt, subtype, locale and dark mode values used to build baseUrl.
        controller.backendManager.digitalIdentityWebView(
            token,
            diSubtype,
            locale,
            darkMode
        )
    }

    override fun cancel() {
        super.cancel()
        // Asks the backend manager to cancel its pending call before reset clears the part's
        // state.
        controller.backendManager.cancelCall(true)
        reset()
    }

    override fun consume(deepLink: Uri): Boolean {
        // A redirect arriving in any other step, or any other link, returns false and starts no
        // request.
        if (DigitalIdentityHelper.isRedirect(deepLink) && scanPartModel.scanStep == IxrerexScanStep.THIRD_PARTY_VERIFICATION) {
            Analytics.add(MobileEvents.userAction("deeplink", details = deepLink.toString()))
            sendScanStep(IxrerexScanStep.PROCESSING)
            // The answer is handled in the DigitalIdentityOutcomeCall branch of onResult.
            controller.backendManager.digitalIdentityOutcome(controller.authorizationModel.token)
            return true
        }
        return false
    }

    override fun onError(apiCallDataModel: ApiCallDataModel<*>, error: Throwable) {
        controller.onError(error, apiCallDataModel.call)
    }

    override fun onResult(apiCallDataModel: ApiCallDataModel<*>, result: Any?) {
        when (apiCallDataModel.call) {
            DigitalIdentityWebViewCall::class.java -> {
                sendScanStep(IxrerexScanStep.STARTED)
                (result as? DigitalIdentityWebContentResult)?.run {
                    this@DigitalIdentityScanPart.html = this.html

                    // Missing or mistyped entries in the call data fall back to empty strings, so
                    // the URL is still built.
                    val jwt = apiCallDataModel.data["DATA_JWT"] as? String ?: ""
                    val diSubtype = apiCallDataModel.data["DATA_DI_SUBTYPE"] as? String ?: ""
                    val locale = apiCallDataModel.data["DATA_LOCALE"] as? String ?: ""
                    val darkMode = apiCallDataModel.data["DATA_DARK_MODE"] as? Boolean ?: ""

                    // Example: requestUrl R, jwt t, subtype abc, locale en-US and dark mode true
                    // give R?jwt=t&di-subtype=ABC&locale=en-US&darkmode=true.
                    baseUrl = "$requestUrl?jwt=$jwt&di-subtype=${diSubtype.uppercase()}&locale=$locale&darkmode=$darkMode"
                    sendScanStep(IxrerexScanStep.DIGITAL_IDENTITY_VIEW)
                }
            }
            DigitalIdentityOutcomeCall::class.java -> {
                // A result that is not a JSONObject ends handling with no step sent.
                val jsonData = result as? JSONObject ?: return
                Log.d("DIGITAL ID - outcome: $jsonData")
                val outcome = jsonData.optString("outcome")
                scanPartModel.run {
                    // The raw outcome string is stored before branching, whatever its case or
                    // value.
                    setResult(outcome)
                    // Upper-casing with Locale.ROOT makes the match case-insensitive and
                    // independent of the device locale, so success and Success both complete the
                    // part.
                    when (outcome.uppercase(Locale.ROOT)) {
                        "SUCCESS" -> {
                            isComplete = true
                            sendScanStep(IxrerexScanStep.CAN_FINISH, scanPartModel)
                        }
                        else -> {
                            // USER_CANCELLATION maps to code 2, which getRetryMessage turns into
                            // the cancelled text. Other outcomes go through fromString, and a code
                            // that getRetryMessage does not list gets the unknown message.
                            val reasonInt = if (outcome.uppercase(Locale.ROOT) == "USER_CANCELLATION") {
                                // cancelled by user
                                2
                            } else {
                                // otherwise retry and check reason
                                IxrerexRetryReasonDigitalIdentity.fromString(outcome)
                            }
                            val retryMessage = DigitalIdentityHelper.getRetryMessage(reasonInt, controller.context)
                            sendScanStep(IxrerexScanStep.RETRY, IxrerexRetryReason(reasonInt, retryMessage))
                        }
                    }
                }
            }
        }
    }

    /**
     * Reruns the whole web flow from PREPARE with a fresh content request.
     */
    override fun retry(reason: IxrerexRetryReason) {
        super.retry(reason)
        startWebView()
    }

    override fun start() {
        super.start()
        startWebView()
    }

    override fun getHelpAnimation(animationView: IxrerexAnimationView) {
        // no-op
    }

    /**
     * Advances to THIRD_PARTY_VERIFICATION, the only step in which consume accepts the redirect
     * deep link.
     */
    override fun thirdPartyVerificationStarted() {
        sendScanStep(IxrerexScanStep.THIRD_PARTY_VERIFICATION)
    }
}
