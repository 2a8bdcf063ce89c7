package ixrerex.liveness

import com.ixrerex.core.Controller
import com.ixrerex.core.extraction.ExtractionClient

/**
 * Builds the liveness capture for the core: an extraction client that saves the session's face
 * frames; [findFace] is the core's face detection for a frame.
 */
class LivenessPlugin {
    /**
     * Each call builds a new client; the session key is read in init, not here.
     */
    fun getExtractionClient(controller: Controller, findFace: (LivenessFrame) -> FaceArea): ExtractionClient =
        LivenessClient(controller.context, controller.authorizationModel, findFace)
}
