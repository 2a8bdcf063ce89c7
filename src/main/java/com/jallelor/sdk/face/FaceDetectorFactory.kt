package com.jallelor.sdk.face

import android.content.Context
import com.jallelor.sdk.Options

/**
 * Gives the face detector for the capture options.
 */
class FaceDetectorFactory private constructor() {

    /**
     * Every call gives a new SkinFaceDetector, so detectors are never shared between callers.
     */
    fun getFaceDetector(context: Context): FaceDetector = SkinFaceDetector()

    companion object {
        fun create(context: Context, options: Options.Capture) = FaceDetectorFactory()
    }
}
