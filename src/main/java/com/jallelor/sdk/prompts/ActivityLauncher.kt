/*
 * Starts a full-screen activity whose class is chosen from the configured UI orientation. Each
 * call builds a new intent from the stored context, so repeated calls start the activity again.
 */
package com.jallelor.sdk.prompts

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import com.jallelor.sdk.claim.AssuranceType
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.contract.Launcher
import com.jallelor.sdk.impl.ui.FullLandscapeActivity
import com.jallelor.sdk.impl.ui.FullPortraitActivity
import com.jallelor.sdk.impl.ui.FullReverseLandscapeActivity
import com.jallelor.sdk.impl.ui.FullReversePortraitActivity
import com.jallelor.sdk.state.SdkConfig
import com.jallelor.sdk.utils.BaseCoroutineScope

/**
 * Starts the full-screen activity that matches the configured orientation.
 */
internal class ActivityLauncher(
        private val context: Context,
        private val options: SdkConfig,
        private val surfaceTexture: SurfaceTexture?
) : BaseCoroutineScope(), Launcher {

    override fun launch(assuranceType: AssuranceType) {
        if (assuranceType == AssuranceType.LIVENESS && surfaceTexture != null) {
            TODO()
        }

        // This when has no else branch, so every Orientation value needs its own activity here or
        // the code will not compile.
        val activityClass = when (options.uiOptions.orientation) {
            Orientation.PORTRAIT -> FullPortraitActivity::class.java
            Orientation.LANDSCAPE -> FullLandscapeActivity::class.java
            Orientation.REVERSE_PORTRAIT -> FullReversePortraitActivity::class.java
            Orientation.REVERSE_LANDSCAPE -> FullReverseLandscapeActivity::class.java
        }

        val intent = Intent(context, activityClass)
        // Android requires this flag when the context is not an Activity, such as an application
        // context; without it, startActivity fails there.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
