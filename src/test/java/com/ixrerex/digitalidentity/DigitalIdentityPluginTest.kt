/*
 * Runs DigitalIdentityPlugin against a local BackendServer stub that serves the verification page
 * and keeps outcomes by token. A scan part moves from PREPARE to DIGITAL_IDENTITY_VIEW, and
 * thirdPartyVerificationStarted then lets consume accept the redirect. After that, the scan part
 * fetches the outcome and ends in CAN_FINISH or RETRY; on a failed call, it reports an error to
 * the controller. record posts an outcome for the token as the third-party page would.
 */
package com.ixrerex.digitalidentity

import android.net.Uri
import com.ixrerex.core.Controller
import com.ixrerex.core.api.calls.DigitalIdentityOutcomeCall
import com.ixrerex.core.interfaces.DigitalIdScanPartInterface
import com.ixrerex.core.models.DigitalIdScanPartModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.credentials.IxrerexCredentialCategory
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.enums.IxrerexScanStep
import com.ixrerex.sdk.enums.IxrerexScanStep.*
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import com.ixrerex.sdk.retry.IxrerexRetryReason
import java.io.IOException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.BackendServer
import stubs.WebPageUser
import support.waitFor

@RunWith(RobolectricTestRunner::class)
class DigitalIdentityPluginTest {
    private val backend = BackendServer()
    private lateinit var backendUrl: String
    private val context = RuntimeEnvironment.getApplication()
    /**
     * This is lazy because backendUrl is set only in setUp, after the property initialisers have
     * run; t1 is the token that record and the page URL use.
     */
    private val controller by lazy { Controller(context, backendUrl).apply { authorizationModel.token = "t1" } }
    private val model = DigitalIdScanPartModel(DigitalIdScanPartModel.Selection(DigitalIdScanPartModel.DigitalDocumentType("eid")))
    private val steps = mutableListOf<Pair<IxrerexScanStep, Any?>>()
    private var cancelled = false
    private var reset = false
    private val callbacks = object : IxrerexScanPartInterface {
        override fun onScanStep(scanStep: IxrerexScanStep, data: Any?) { steps += scanStep to data }
        override fun onScanPartCancelled() { cancelled = true }
        override fun onScanPartReset() { reset = true }
    }

    @Before
    fun setUp() {
        backendUrl = backend.start().toString()
    }

    @After
    fun tearDown() = backend.stop()

    private fun scanPart() = DigitalIdentityPlugin().getScanPart(controller, IxrerexIDCredential("di"), model, callbacks)

    private fun waitForStep(step: IxrerexScanStep) = waitFor { model.scanStep == step }

    // The third-party page records [outcome] for the token, as when the user finishes there.
    private fun record(outcome: String) = OkHttpClient.Builder().followRedirects(false).build().newCall(
        Request.Builder().url("${backendUrl}digital-identity/verify")
            .post(FormBody.Builder().add("jwt", "t1").add("outcome", outcome).build()).build()
    ).execute().close()

    /**
     * Leaves a scan part in THIRD_PARTY_VERIFICATION, ready to consume the redirect.
     */
    private fun startedPage(): ScanPart<*> = scanPart().also {
        it.start()
        waitForStep(DIGITAL_IDENTITY_VIEW)
        (it as DigitalIdScanPartInterface).thirdPartyVerificationStarted()
    }

    @Test
    fun successfulVerificationThroughThePlugin() {
        val scanPart = scanPart()
        scanPart.start()
        waitForStep(DIGITAL_IDENTITY_VIEW)
        val page = scanPart as DigitalIdScanPartInterface
        // The page URL carries the token, the subtype upper-cased from eid, the locale and the
        // dark-mode flag.
        assertEquals("${backendUrl}digital-identity/web-view?jwt=t1&di-subtype=EID&locale=en-US&darkmode=false", page.baseUrl)
        assertTrue(page.html, page.html.contains("<h1>EID identity</h1>"))

        page.thirdPartyVerificationStarted()
        // consume must accept what pressing the page's share button returns.
        assertTrue(page.consume(WebPageUser.press(page.html, page.baseUrl, "Share my identity")))
        waitForStep(CAN_FINISH)
        assertEquals(listOf(PREPARE, STARTED, DIGITAL_IDENTITY_VIEW, THIRD_PARTY_VERIFICATION, PROCESSING, CAN_FINISH), steps.map { it.first })
        // The finished step carries the very model passed in, with the SUCCESS outcome.
        assertSame(model, steps.last().second)
        assertEquals("SUCCESS", model.result)
        assertTrue(model.isComplete)
    }

    @Test
    fun otherOutcomesAskForRetryWithTheirMessage() {
        // Maps each outcome to its retry code and message. The raw outcome is kept in model.result
        // even when it is unknown, and the unknown NO_SUCH_OUTCOME gets code 500.
        val expected = mapOf(
            "USER_CANCELLATION" to (2 to "The verification was cancelled."),
            "expired" to (501 to "The verification session expired. Please try again."),
            "THIRD_PARTY_VERIFICATION_ERROR" to (502 to "The identity provider could not verify you. Please try again."),
            "SERVICE_ERROR" to (503 to "The identity service is not available right now. Please try again later."),
            "NO_SUCH_OUTCOME" to (500 to "Something went wrong. Please try again.")
        )
        val scanPart = startedPage()
        // One scan part serves every outcome. Each round records an outcome for t1, consumes the
        // redirect and waits for RETRY. It then retries and starts third-party verification again,
        // so that the next redirect is consumed.
        for ((outcome, codeAndMessage) in expected) {
            record(outcome)
            assertTrue((scanPart as DigitalIdScanPartInterface).consume(Uri.parse("ixrerex://ixrerex-di-redirect/done")))
            waitForStep(RETRY)
            val reason = steps.last().second as IxrerexRetryReason
            // The outcome name is the failure message, so a mismatch names the outcome.
            assertEquals(outcome, codeAndMessage, reason.code to reason.message)
            assertEquals(outcome, model.result)
            assertFalse(model.isComplete)
            // A retry fetches the page again.
            steps.clear()
            scanPart.retry(reason)
            waitForStep(DIGITAL_IDENTITY_VIEW)
            assertEquals(listOf(PREPARE, STARTED, DIGITAL_IDENTITY_VIEW), steps.map { it.first })
            scanPart.thirdPartyVerificationStarted()
        }
    }

    @Test
    fun onlyTheRedirectDuringThirdPartyVerificationIsConsumed() {
        val page = scanPart() as DigitalIdScanPartInterface
        (page as ScanPart<*>).start()
        waitForStep(DIGITAL_IDENTITY_VIEW)
        val redirect = Uri.parse("ixrerex://ixrerex-di-redirect/done")
        // Before thirdPartyVerificationStarted, the redirect is refused.
        assertFalse(page.consume(redirect))
        page.thirdPartyVerificationStarted()
        // A URI with another host is refused and leaves the step unchanged.
        assertFalse(page.consume(Uri.parse("ixrerex://elsewhere/done")))
        assertEquals(THIRD_PARTY_VERIFICATION, model.scanStep)
        // Cancel tells the app and clears the step, so no later redirect is consumed.
        (page as ScanPart<*>).cancel()
        assertTrue(cancelled)
        assertTrue(reset)
        // After cancel, the app gets both callbacks and the same redirect is refused.
        assertFalse(page.consume(redirect))
    }

    @Test
    fun failedBackendCallReachesTheController() {
        val errors = mutableListOf<Pair<Throwable, Class<*>?>>()
        // The listener gets each error with the class of the call that failed.
        controller.errorListener = { error, call -> errors += error to call }
        val page = startedPage() as DigitalIdScanPartInterface
        // No outcome was recorded for the token: the backend answers 404.
        assertTrue(page.consume(Uri.parse("ixrerex://ixrerex-di-redirect/done")))
        waitFor { errors.isNotEmpty() }
        // The 404 answer reaches the listener as a single IOException from
        // DigitalIdentityOutcomeCall, and the scan part stays in PROCESSING with no retry.
        assertTrue(errors.single().first is IOException)
        assertEquals(DigitalIdentityOutcomeCall::class.java, errors.single().second)
        assertEquals(PROCESSING, model.scanStep)
    }

    @Test
    fun wrongCredentialOrModelIsRefused() {
        val plugin = DigitalIdentityPlugin()
        val face = IxrerexCredential("face", IxrerexCredentialCategory.FACE)
        for (call in listOf(
            { plugin.getScanPart(controller, face, model, callbacks) },
            { plugin.getScanPart(controller, IxrerexIDCredential("di"), ScanPartModel(), callbacks) }
        )) {
            // runCatching lets both calls run; each must fail with IllegalArgumentException.
            assertTrue(runCatching(call).exceptionOrNull() is IllegalArgumentException)
        }
    }
}
