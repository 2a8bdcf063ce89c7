/*
 * Wraps the face detector built by FaceDetectorFactory from the capture options and exposes it
 * through FaceDetector2. Each detectFace call holds a mutex while it marks a frame on the meter,
 * runs detection, then stops and resets the meter and emits its metric data to the supplied flow.
 * setOmega passes straight through to the detector.
 */
package com.jallelor.sdk.state

import android.content.Context
import android.graphics.Bitmap
import com.jallelor.sdk.Options
import com.jallelor.sdk.crypto.SampleStats
import com.jallelor.sdk.face.FaceDetector
import com.jallelor.sdk.face.FaceDetectorFactory
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.contract.FaceDetector2
import com.jallelor.sdk.metrics.FacesPerSecondMeter
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class FaceAnalyzer(
    context: Context,
    captureOptions: Options.Capture,
    faceDetectorType: MutableStateFlow<String>,
    faceDetectorFPS: MutableStateFlow<SampleStats>,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : BaseCoroutineScope(defaultDispatcher), FaceDetector2 {
    private val fpsFlow = faceDetectorFPS
    private val facesPerSecondMeter = FacesPerSecondMeter()
    private val mutex = Mutex()
    private val faceDetector: FaceDetector = FaceDetectorFactory.create(context, captureOptions)
        .getFaceDetector(context)

    /**
     * Publishes the detector's name once, asynchronously on this scope, so collectors of
     * faceDetectorType learn which detector was created.
     */
    init {
        launch {
            faceDetectorType.emit(faceDetector.getName())
        }
    }

    override fun setOmega(omega: Double) {
        faceDetector.setOmega(omega)
    }

    /**
     * The lock keeps one call's frame mark, detection and metric publish from interleaving with
     * another's. A null result is still counted and published.
     */
    override suspend fun detectFace(bitmap: Bitmap): FaceFeature? = mutex.withLock {
        facesPerSecondMeter.onFrame()
        faceDetector.detectFace(bitmap).also { publishFpsMetric() }
    }

    private suspend fun publishFpsMetric() {

        facesPerSecondMeter.stop()
        facesPerSecondMeter.reset()
        fpsFlow.emit(facesPerSecondMeter.fpsMetricData)
    }
}
