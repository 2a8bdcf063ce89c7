package examples

import android.net.Uri
import android.os.Looper
import com.ixrerex.core.Controller
import com.ixrerex.core.interfaces.DigitalIdScanPartInterface
import com.ixrerex.core.models.DigitalIdScanPartModel
import com.ixrerex.digitalidentity.DigitalIdentityPlugin
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer
import stubs.WebPageUser

/**
 * Does the SDK core's part for a digital identity: builds the controller (its backend address pointing at the
 * stand-in backend), an ID credential and the model, gets DigitalIdentityPlugin's scan part, starts it, plays the
 * user through the web page, hands the redirect deep link to consume and prints what the scan part reported: once
 * for a user who shares their identity, once for one who declines.
 */
@RunWith(RobolectricTestRunner::class)
class DigitalIdentityExample {
    @Test
    fun run() {
        val backend = BackendServer()
        val backendUrl = backend.start().toString()
        try {
            verify(backendUrl, "token-anna", "Share my identity")
            verify(backendUrl, "token-bert", "Decline")
        } finally {
            // The backend stops here even if a verify call throws.
            backend.stop()
        }
    }

    private fun verify(backendUrl: String, token: String, button: String) {
        println("--- $token, the user presses \"$button\"")
        val controller = Controller(RuntimeEnvironment.getApplication(), backendUrl)
        controller.authorizationModel.token = token
        controller.errorListener = { error, call -> println("error in ${call?.simpleName}: $error") }
        val model = DigitalIdScanPartModel(DigitalIdScanPartModel.Selection(DigitalIdScanPartModel.DigitalDocumentType("eid")))
        val scanPart = DigitalIdentityPlugin().getScanPart(controller, IxrerexIDCredential("digital-id"), model, object : IxrerexScanPartInterface {
            override fun onScanStep(scanStep: IxrerexScanStep, data: Any?) = println("step $scanStep${data?.let { ": $it" } ?: ""}")
            override fun onScanPartCancelled() = println("cancelled")
        })
        // This cast throws if the plugin returns a scan part that does not also implement
        // DigitalIdScanPartInterface.
        val page = scanPart as DigitalIdScanPartInterface
        println("scan part: ${scanPart.javaClass.simpleName}, mode ${scanPart.scanMode}")
        scanPart.start()
        // waitFor returns without failing after its 500 rounds, so a step that never comes still
        // lets the lines below print.
        waitFor { model.scanStep == IxrerexScanStep.DIGITAL_IDENTITY_VIEW }
        println("baseUrl: ${page.baseUrl}")
        // This prints null when the page has no h1. The match stays on one line because . does not
        // cross newlines.
        println("page: ${Regex("<h1>(.*)</h1>").find(page.html)?.groupValues?.get(1)}")

        // The app's web view shows the page; the third party's part starts; the page redirects back to the app.
        page.thirdPartyVerificationStarted()
        // This URI is not the redirect, so it shows what consume answers for an unrelated link
        // before the real one.
        println("consume(https://example.org/other): ${page.consume(Uri.parse("https://example.org/other"))}")
        val deepLink = WebPageUser.press(page.html, page.baseUrl, button)
        println("consume($deepLink): ${page.consume(deepLink)}")
        // Both CAN_FINISH and RETRY end the wait, so the share run and the decline run both reach
        // the result.
        waitFor { model.scanStep == IxrerexScanStep.CAN_FINISH || model.scanStep == IxrerexScanStep.RETRY }
        println("result: ${model.result}, complete: ${model.isComplete}")
    }

    // The backend's answers come back on the main looper.
    private fun waitFor(done: () -> Boolean) {
        // 500 rounds of at least 10 ms each: about 5 s before giving up.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }
}
