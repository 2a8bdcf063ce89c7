package com.ixrerex.core.extraction

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.log.Log
import com.ixrerex.core.enums.ErrorCase
import com.ixrerex.core.error.Error
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.performance.FrameRateObserver
import com.ixrerex.core.persistence.DataManager
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import com.ixrerex.sdk.enums.IxrerexFallbackReason
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Extracts data from camera frames. The core configures it, starts it ([init], on a worker when
 * [shouldInitAsync]), feeds it frames and gets its updates, result, errors and fallbacks through
 * [listener], always on the main thread.
 */
abstract class ExtractionClient(val context: Context) : FrameRateObserver.Listener {

    /**
     * Every callback runs on the main thread through mainThreadHandler.
     */
    interface Listener {
        fun onUpdate(update: ExtractionUpdateInterface<*>)

        fun onResult(result: Any?)

        fun onError(error: Error)

        fun onFallback(reason: IxrerexFallbackReason)
    }

    var listener: Listener? = null

    /** When true, [start] runs [init] on a worker thread. */
    var shouldInitAsync = false

    // Written by the clients; the core reads neither.
    var centerCropExtractionArea = false

    var dataManager: DataManager? = null
        private set

    /** The preview sizes; set before [start], updated by [feed]. */
    var previewProperties: PreviewProperties? = null

    /** The area of the frame being extracted from, in surface coordinates. */
    var extractionArea: Rect = Rect()
        private set

    /** The metadata of the frame being processed. */
    var extractionFrameData: Frame.MetaData? = null
        private set

    @Volatile
    var result = false

    /** True between [init] and cancel, result or fallback: only then are frames processed. */
    val dataExtractionActive = AtomicBoolean(false)

    val mainThreadHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile because frames are fed on one thread while observation is started and stopped on
     * others.
     */
    @Volatile
    private var frameRateObserver: FrameRateObserver? = null

    open fun configure(dataManager: DataManager, configurationModel: StaticModel) {
        this.dataManager = dataManager
    }

    /**
     * Runs [init], on a worker thread when [shouldInitAsync]; a failing init is published as an
     * error.
     */
    fun start() {
        // Only Exceptions are caught; a failing init leaves the extraction inactive, even after
        // super.init() set it active.
        val task = Runnable {
            try {
                init()
            } catch (e: Exception) {
                Log.printStackTrace(e)
                dataExtractionActive.set(false)
                publishError(Error(ErrorCase.OCR_LOADING_FAILED, e))
            }
        }
        // Run synchronously, init uses the caller's thread; a failure is still posted to the main
        // thread.
        if (shouldInitAsync) Thread(task, javaClass.simpleName).start() else task.run()
    }

    open fun init() {
        dataExtractionActive.set(true)
    }

    open fun shouldFeed(): Boolean = true

    abstract fun process(
        imageSource: ImageSource,
        previewProperties: PreviewProperties,
        metaData: Frame.MetaData,
        extractionArea: Rect
    )

    /**
     * Hands [frame] to [process] while the extraction is active and the client wants frames;
     * otherwise its image is released. Returns whether the frame was processed.
     */
    fun feed(frame: Frame, previewProperties: PreviewProperties, extractionArea: Rect): Boolean {
        // Every fed frame counts toward the frame rate, including dropped ones.
        frameRateObserver?.onFrame()
        // Only dropped frames are released here; a processed frame's image is left to process.
        if (!dataExtractionActive.get() || !shouldFeed()) {
            cleanImages(frame.imageSource)
            return false
        }
        // Stored before process so that process and its callees can read them.
        this.previewProperties = previewProperties
        this.extractionArea = extractionArea
        extractionFrameData = frame.metaData
        process(frame.imageSource, previewProperties, frame.metaData, extractionArea)
        return true
    }

    open fun cancel() {
        dataExtractionActive.set(false)
        stopFrameRateObservation()
    }

    open fun destroy() {
        cancel()
        // Cleared after cancel; posts already queued then find no listener and do nothing.
        listener = null
    }

    /**
     * Frame-rate statistics of the client, or null when it measures none.
     */
    open fun getFramePerformance(): Any? = null

    /**
     * Does nothing by default.
     */
    override fun onFramesSampled(frameTimingsInNs: List<Long>) {}

    /**
     * Samples the rate of the fed frames every [samplingTimeInNs] and hands each sample to
     * [listener] on [thread].
     */
    fun startFrameRateObservation(samplingTimeInNs: Long, listener: FrameRateObserver.Listener, thread: FrameRateObserver.THREAD) {
        // A new observation replaces any running one.
        stopFrameRateObservation()
        frameRateObserver = FrameRateObserver(samplingTimeInNs, listener, thread)
    }

    private fun stopFrameRateObservation() {
        frameRateObserver?.stop()
        frameRateObserver = null
    }

    /**
     * Unlike a result, an update leaves the extraction running.
     */
    fun publishUpdate(update: ExtractionUpdateInterface<*>) {
        mainThreadHandler.post { listener?.onUpdate(update) }
    }

    /**
     * Ends the extraction with [result].
     */
    fun publishResult(result: Any?) {
        // Deactivated before posting, so no further frame is processed once the result is
        // published.
        dataExtractionActive.set(false)
        stopFrameRateObservation()
        mainThreadHandler.post { listener?.onResult(result) }
    }

    /**
     * Leaves dataExtractionActive unchanged; an error does not stop frame processing.
     */
    fun publishError(error: Error) {
        mainThreadHandler.post { listener?.onError(error) }
    }

    /**
     * Ends this extraction so that the core switches to another extraction method.
     */
    fun triggerFallback(reason: IxrerexFallbackReason) {
        dataExtractionActive.set(false)
        stopFrameRateObservation()
        mainThreadHandler.post { listener?.onFallback(reason) }
    }

    /**
     * Releases the pixels of every given image.
     */
    fun cleanImages(vararg images: ImageSource?) {
        // Null entries are skipped.
        images.forEach { it?.delete() }
    }
}
