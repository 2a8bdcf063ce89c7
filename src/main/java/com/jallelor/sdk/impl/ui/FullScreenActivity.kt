/*
 * Sets up the capture layout and hands it to a ScanController bound to the session's
 * SessionContract. Back emits Retry on the view events and finishes, and destruction stops the
 * controller. The four empty subclasses differ only in how each is declared.
 */
package com.jallelor.sdk.impl.ui

import android.app.Activity
import android.os.Bundle
import com.jallelor.sdk.R
import com.jallelor.sdk.events.ErrorMessageEvent
import com.jallelor.sdk.session.SessionManager
import com.jallelor.sdk.view.SessionContract

/**
 * The capture screen; each subclass is declared in the manifest with its orientation. Back
 * cancels the session: canceled by the user.
 */
abstract class FullScreenActivity : Activity() {
    internal var scanController: ScanController? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.jallelor_activity_scan)
        // When the session callback is not a SessionContract, the activity finishes at once and
        // scanController stays null, so back and destroy skip it.
        val viewModel = SessionManager.sessionCallback as? SessionContract ?: return finish()
        scanController = ScanController(this, viewModel).apply { start() }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // tryEmit does not suspend, so the event is offered before finish() runs.
        scanController?.viewModel?.viewEvents?.tryEmit(ErrorMessageEvent.Retry)
        finish()
    }

    override fun onDestroy() {
        scanController?.stop()
        super.onDestroy()
    }
}

class FullPortraitActivity : FullScreenActivity()
class FullLandscapeActivity : FullScreenActivity()
class FullReversePortraitActivity : FullScreenActivity()
class FullReverseLandscapeActivity : FullScreenActivity()
