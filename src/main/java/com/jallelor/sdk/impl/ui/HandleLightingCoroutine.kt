package com.jallelor.sdk.impl.ui

import com.jallelor.sdk.lighting.LightingResult
import com.jallelor.sdk.events.LightingState

// Hands the lighting result derived from the given state to the scan controller
suspend fun handleLightingCoroutine(scanController: ScanController, lightingState: LightingState) {
    // The state is converted to a result here, so the controller only ever receives a
    // LightingResult.
    scanController.handleLighting(LightingResult.fromState(lightingState))
}
