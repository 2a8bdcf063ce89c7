package com.jallelor.sdk.impl.ui

import android.util.Size
import com.jallelor.sdk.events.FaceDetectionState

/**
 * Combines the face detection state, scan size and rotation into a single triple
 */
internal class CombineFrameInfoCoroutine {

    /**
     * Only bundles the three values; nothing is validated or transformed, so callers own their
     * consistency.
     */
    suspend fun createTriple(
        state: FaceDetectionState,
        scanSize: Size,
        scanRotation: Int
    ): Triple<FaceDetectionState, Size, Int> = Triple(state, scanSize, scanRotation)
}
