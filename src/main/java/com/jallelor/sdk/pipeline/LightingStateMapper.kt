/*
 * Maps each FacePath from detection to the LightingState the screen shows, one to one. Together
 * with LightingResult, this gives the chain from FacePath to LightingState to hint.
 */
package com.jallelor.sdk.pipeline

import com.jallelor.sdk.detection.FacePath
import com.jallelor.sdk.events.LightingState

object LightingStateMapper {
    fun fromPath(path: FacePath): LightingState = when (path) {
        FacePath.NO_FACE_PATH -> LightingState.NO_FACE
        FacePath.TOO_FAR_PATH -> LightingState.TOO_FAR
        FacePath.TOO_CLOSE_PATH -> LightingState.TOO_CLOSE
        FacePath.FACE_PATH -> LightingState.READY
        FacePath.COMPLETE_PATH -> LightingState.FINISHED
    }
}
