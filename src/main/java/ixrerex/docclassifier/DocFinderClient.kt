/*
 * Finds a document's four corners in live camera frames, waits until they stay aligned and still,
 * then dewarps the crop and classifies it. Each frame enters process under the lock, is
 * center-cropped and shrunk to 224x224 in cropAndRecognize, and goes to the corner model on the
 * single-thread executor. The result is posted back to the main thread, where corner checks
 * publish guidance updates. After 1500 ms of stable corners, finishExtraction dewarps on the
 * executor, runs the optional document classifier and publishes the image and result. configure
 * must run before init; init loads the models and starts frame-rate sampling, which can trigger a
 * fallback and turn the mode off for the session.
 */
package ixrerex.docclassifier

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.os.SystemClock
import androidx.annotation.NonNull
import androidx.annotation.WorkerThread
import androidx.core.math.MathUtils
import com.ixrerex.analytics.Analytics
import com.ixrerex.analytics.MetaInfo
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.commons.camera.CameraUtils
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.commons.log.Log
import com.ixrerex.commons.log.LogUtils
import com.ixrerex.commons.utils.DeviceRotationManager
import com.ixrerex.core.cdn.CDNEncryptedEntry
import com.ixrerex.core.cdn.CDNFeatureModel
import com.ixrerex.core.enums.ErrorCase
import com.ixrerex.core.error.Error
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.model.StaticModel
import com.ixrerex.core.models.ExtractionModeModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.models.SettingsModel
import com.ixrerex.core.performance.FrameRateObserver
import com.ixrerex.core.performance.FrameRateUtils
import com.ixrerex.core.persistence.DataManager
import com.ixrerex.core.util.DeviceUtil
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import com.ixrerex.sdk.enums.IxrerexFallbackReason
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Corner-detection extraction client built on ExtractionClient; frames are accepted only once init
 * has loaded the corner model, as shouldFeed shows.
 */
internal class DocFinderClient(context: Context) : ExtractionClient(context) {

    /**
     * Net count of failed frame-rate samples: each failure adds one and each pass subtracts one,
     * never going below zero; reaching violationLimit triggers the fallback.
     */
    private var violationCount = 0

    init {
        shouldInitAsync = true
        centerCropExtractionArea = true
    }

    /**
     * Guards the model lifecycle in cancel, destroy and shouldFeed, and the frame hand-off in
     * process; callbacks posted to the main thread run outside it.
     */
    private val lock: Any = Any()

    /**
     * Single-thread executor, so corner detections and the final dewarp run one at a time in
     * submission order; init creates a new one each time and cancel shuts it down.
     */
    private var executor: ExecutorService? = null
    private var cornerDetector: CornerDetector? = null
    private var documentClassifier: DocumentClassifier? = null
    private var previewWidth = 0
    private var previewHeight = 0

    /**
     * Crop of the most recent frame; each new frame overwrites it, so callbacks use the crop
     * passed to them instead.
     */
    private var croppedImageSource: ImageSource? = null
    private var cdnFeatureModel: CDNFeatureModel? = null

    /**
     * Set when a capture starts; while it is set, new frames are not cropped and pending detection
     * results are dropped with their images released.
     */
    private var cropInProgress = AtomicBoolean(false)
    /**
     * Size of the latest crop at scale 1, used to map corners into crop coordinates for dewarping.
     */
    private var cropRect: Rect = createEmptyRect()

    /**
     * Uptime at which the corners first became aligned and still, or -1 when not timing; both
     * process and the main-thread callback read and write it.
     */
    @Volatile
    private var centeredSinceMs = -1L
    /**
     * Reference corners for the stillness check; only setCorners replaces them, so the reference
     * stays fixed while the document counts as still, and slow drift beyond 10% of the top edge
     * restarts the timer.
     */
    private var lastCorners: CornerPoints = CornerPoints()

    /**
     * Holds the init duration text, which finishExtraction later writes out with the detection
     * statistics.
     */
    private var statusText = ""
    /**
     * Milliseconds from process entry to each detection callback, collected for the verbose
     * statistics log.
     */
    private val detectionTimes = ArrayList<Long>()
    private var selectedIdType: String = ""

    /**
     * Needs a ScanPartModel; the explicit throw and any failure from super or the data manager all
     * end in the same OCR_LOADING_FAILED error instead of propagating, and cdnFeatureModel may
     * then stay null, which makes init report the model unavailable.
     */
    override fun configure(dataManager: DataManager, configurationModel: StaticModel) {
        try {
            super.configure(dataManager, configurationModel)

            if (configurationModel is ScanPartModel) {
                cdnFeatureModel = dataManager.get(CDNFeatureModel::class.java)
            } else {
                throw IllegalArgumentException("Configuration model should be an instance of ScanPartModel")
            }
        } catch (t: Exception) {
            publishError(Error(ErrorCase.OCR_LOADING_FAILED))
        }
    }

    /**
     * Resets timing state and stops background work; shutdownNow discards queued detections and
     * dewarps, and init creates a fresh executor, so the client can start again after cancel.
     */
    override fun cancel() {
        synchronized(lock) {
            super.cancel()
            detectionTimes.clear()
            centeredSinceMs = -1L
            executor?.shutdownNow()
            cornerDetector?.stop()
            documentClassifier?.stop()
        }
    }

    /**
     * Releases both models' resources; unlike cancel, it does not touch the executor.
     */
    override fun destroy() {
        synchronized(lock) {
            super.destroy()

            cornerDetector?.release()
            documentClassifier?.release()
        }
    }

    /**
     * Order matters: preview size and per-session state are reset first, the corner model must
     * load before anything continues, the document classifier is optional, and frame-rate sampling
     * starts last. A missing model entry or a failed corner model triggers a LOW_PERFORMANCE
     * fallback and returns early. Missing settings make the later steps throw out of init.
     */
    override fun init() {
        super.init()
        val startTime = SystemClock.uptimeMillis()
        previewWidth = previewProperties?.preview?.width ?: 0
        previewHeight = previewProperties?.preview?.height ?: 0
        centeredSinceMs = -1L
        executor = Executors.newSingleThreadExecutor()
        // A fresh flag clears any capture left from the previous session.
        cropInProgress = AtomicBoolean(false)

        val model = cdnFeatureModel

        if (model == null) {
            reportModelUnavailable()
            return
        }

        if (!model.has("docfinderModel")) {
            reportModelUnavailable()
            return
        }

        val device = DEVICE
        val numThreads = 4

        if (!loadCornerDetector(model, device, numThreads)) return

        loadClassifierOnDevice(model, device, numThreads)

        startFrameRateObservationFromSettings()

        val timeElapsed = SystemClock.uptimeMillis() - startTime
        statusText = "Initialization: $timeElapsed ms"

        // Init time is reported as a performance event only when every required step succeeded.
        val parameters = MetaInfo()
        parameters.put("initTime", timeElapsed)
        Analytics.add(MobileEvents.performance("DocFinderClient", parameters))

        Log.v(TAG, statusText)
    }

    /**
     * Summarizes the samples since the previous call and then clears them, so each call covers a
     * new window; with no samples it returns a default FramePerformance. Example: samples 10, 14
     * and 12 give average 12.0, min 10 and max 14.
     */
    override fun getFramePerformance(): FramePerformance {
        synchronized(frameRateLock) {
            val average = frameRates.average()
            val min = frameRates.minOrNull()
            val max = frameRates.maxOrNull()

            return if (min == null || max == null)
                FramePerformance()
            else
                FramePerformance(
                    average = average,
                    min = min,
                    max = max
                )
                    .also {
                        frameRates.clear()
                    }
        }
    }

    /**
     * Per-sample frame rates, shared between the sampling callback and getFramePerformance under
     * frameRateLock.
     */
    private val frameRates = arrayListOf<Long>()
    private val frameRateLock = Any()
    /**
     * Defaults used until startFrameRateObservationFromSettings copies the threshold and limit
     * from settings.
     */
    private var frameRateThreshold = 4L
    private var violationLimit: Int = 3
    /**
     * Called with frame timings sampled over the period configured in startFrameRateObservationFromSettings.
     * The rate is computed per second from nanosecond timings.
     */
    override fun onFramesSampled(frameTimingsInNs: List<Long>) {
        // Converts the sampled timings to frames per second, using one second in nanoseconds as
        // the unit.
        val frameRate = FrameRateUtils.getFrameRateFromSample(frameTimingsInNs, 1_000_000_000L)

        synchronized(frameRateLock) {
            frameRates.add(frameRate)
        }

        when {
            // A passing sample lowers the counter but never below zero, so a good sample offsets
            // an earlier bad one. Example with limit 3: fail, fail, pass, fail gives 1, 2, 1, 2,
            // which stays below the fallback.
            FrameRateUtils.checkThresholdForFrameRate(frameRate, frameRateThreshold) -> {
                Log.d(TAG, "Frame Rate is $frameRate, threshold is $frameRateThreshold")
                violationCount--
                violationCount = MathUtils.clamp(violationCount, 0, violationLimit)
            }

            else -> {
                Log.w(TAG, "Threshold failure: Frame Rate is $frameRate, threshold is $frameRateThreshold")
                violationCount++

                if (violationCount >= violationLimit) {
                    Log.w(TAG, "Threshold failures reached the amount of $violationCount, falling back to other extraction method")
                    Analytics.add(MobileEvents.misc("docFinderFrameRateFallback"))
                    triggerFallback(IxrerexFallbackReason.LOW_PERFORMANCE)

                    disableDocFinder()
                }
            }
        }
    }

    /**
     * Stores an ExtractionModeModel with DocFinder off so later lookups in this session see it
     * disabled; without a data manager only the log line runs.
     */
    private fun disableDocFinder() {
        dataManager
            ?.also { dataManager ->
                val extractionModeModel = ExtractionModeModel().apply {
                    isDocFinderEnabled = false
                }

                dataManager.put(ExtractionModeModel::class.java, extractionModeModel)
            }
        Log.w(TAG, "Disabled DocFinder for the session due to fallback")
    }

    /**
     * Accepts frames only once the corner detector reports ready; before init loads it, null
     * counts as not ready.
     */
    override fun shouldFeed(): Boolean {
        synchronized(lock) {
            return cornerDetector?.isReady == true
        }
    }

    /**
     * Returns right after scheduling work; the outcome is set later in the callback on the main
     * thread, which sets result to true only when a capture was handed to finishExtraction.
     */
    override fun process(
        imageSource: ImageSource,
        @NonNull previewProperties: PreviewProperties,
        metaData: Frame.MetaData,
        @NonNull extractionArea: Rect
    ) {
        synchronized(lock) {
            val start = SystemClock.uptimeMillis()
            try {
                // Each callback gets the crop of its own frame, as a later frame may already have
                // been cropped when it runs.
                cropAndRecognize(imageSource, previewProperties, metaData, extractionArea) { cornerRecognitions, croppedImageSource ->

                    if (cropInProgress.get()) {
                        cleanImages(imageSource, croppedImageSource)
                        return@cropAndRecognize
                    }

                    detectionTimes.add(SystemClock.uptimeMillis() - start)

                    // Maps corners to surface coordinates, with the extraction area centered in
                    // the surface. Example: a 1080x1920 surface and a 1000x700 area give offsets
                    // 40 and 610, so x = 0.5 lands at 540.
                    val corners = computeCorners(
                        cornerRecognitions,
                        extractionArea.width(),
                        extractionArea.height(),
                        (abs(previewProperties.surface.width - extractionArea.width()) / 2),
                        (abs(previewProperties.surface.height - extractionArea.height()) / 2)
                    )

                    when {
                        // No valid corners: the overlay is reset and the user is told to center
                        // the document.
                        corners.isEmpty() -> {
                            setCorners(CornerPoints())//publish default update
                            publishUpdate(ExtractionUpdateInterface.build<Any>(ExtractionUpdateState.centerId, null))
                        }

                        // Tablets use the portrait alignment rules regardless of frame
                        // orientation; checkCornerPosition publishes its own guidance when it
                        // fails.
                        checkCornerPosition(corners, metaData.isPortrait || DeviceRotationManager.isTabletDevice(context)) ->
                            if (lastCorners.averageDistanceTo(corners) < (corners.topLegLength * 0.1f)) {
                                if (centeredSinceMs < 0L) {
                                    centeredSinceMs = SystemClock.uptimeMillis()
                                }
                                publishUpdate(
                                    ExtractionUpdateInterface.build<Any>(CornerState.getDetectedState(), corners.getPoints())
                                )
                                publishUpdate(
                                    ExtractionUpdateInterface.build<Any>(ExtractionUpdateState.holdStill, null)
                                )
                            } else {
                                // Moved too much: these corners become the new reference, which
                                // also restarts the timer.
                                setCorners(corners)
                            }

                        else -> {
                            setCorners(corners)
                        }
                    }

                    // After 1.5 s of still, aligned corners a capture starts; the flag is set
                    // first so callbacks already queued drop their frames.
                    if (centeredSinceMs > 0 && SystemClock.uptimeMillis() - centeredSinceMs >= 1500L) {
                        cropInProgress.set(true)
                        centeredSinceMs = -1L
                        // Same normalized values, now scaled to the crop itself without offsets,
                        // because dewarping works on the crop.
                        val imageSourceCroppedCorners = computeCorners(
                            cornerRecognitions,
                            cropRect.width(),
                            cropRect.height(),
                            0,
                            0
                        )
                        Log.d(TAG, "imageSourceCroppedCorners: $imageSourceCroppedCorners")

                        val finalRgbForExtraction = croppedImageSource
                        if (finalRgbForExtraction == null) {
                            cleanImages(imageSource, finalRgbForExtraction)
                            cropInProgress.set(false)
                            result = false
                        } else {
                            // Only the crop is dewarped, so the frame itself is released now.
                            cleanImages(imageSource)
                            finishExtraction(finalRgbForExtraction, imageSourceCroppedCorners)
                            result = true
                        }
                        return@cropAndRecognize
                    }
                    // No capture this frame, so both the frame and its crop are released.
                    cleanImages(imageSource, croppedImageSource)
                    Log.v(TAG, "Timecost Bitmap-Transformation, Inference, Validity: " + (SystemClock.uptimeMillis() - start) + " ms")
                    result = false
                }
            } catch (e: Exception) {
                Log.e(TAG, e)
                // Releases the most recent crop held in the field, because the callback's crop is
                // not in scope here.
                cleanImages(imageSource, croppedImageSource)
                result = false
            }
        }
    }

    companion object {
        /**
         * Models run on the CPU backend.
         */
        val DEVICE: Classifier.Device = Classifier.Device.CPU
        private val TAG: String = "g"
    }

    /**
     * Used when no corner model entry exists; the reason given is LOW_PERFORMANCE, the same as for
     * load and frame-rate failures.
     */
    private fun reportModelUnavailable() {
        Analytics.add(MobileEvents.misc("docFinderModelNotAvailable"))
        triggerFallback(IxrerexFallbackReason.LOW_PERFORMANCE)
    }

    /**
     * Clears old samples, then reads sampling time, threshold and limit from SettingsModel; for
     * example, 2000 ms becomes 2,000,000,000 ns. Without a data manager or settings it throws, and
     * init does not catch that.
     */
    private fun startFrameRateObservationFromSettings() {
        synchronized(frameRateLock) {
            frameRates.clear()
        }

        dataManager
            ?.also { dataManager ->
                val settingsModel = dataManager.get(SettingsModel::class.java)

                if (settingsModel != null) {
                    val samplingTimeInMs = settingsModel.docFinderSamplingTimeInMs
                    val samplingTimeInNanos = TimeUnit.NANOSECONDS.convert(samplingTimeInMs, TimeUnit.MILLISECONDS)
                    frameRateThreshold = settingsModel.docFinderFrameRateThreshold
                    violationLimit = settingsModel.docFinderViolationLimit

                    // This client is the listener, so onFramesSampled receives each sample on the
                    // worker thread.
                    startFrameRateObservation(samplingTimeInNanos, this, FrameRateObserver.THREAD.WORKER)

                    Log.d(TAG,
                            """
                            Frame rate observation initialised with
                            $frameRateThreshold FPS threshold
                            $samplingTimeInNanos Ns sampling time
                            $violationLimit violation limit
                        """.trimIndent()
                    )

                    return
                }
            }
        throw UnsupportedOperationException("$TAG must be configured before initialising!")
    }

    /**
     * Loads the document classifier only when analytics are enabled; in this class its results go
     * only to logs, selectedIdType and analytics. A load failure clears the cached model entry and
     * is reported, but unlike a corner model failure it triggers no fallback and leaves
     * documentClassifier null.
     */
    private fun loadClassifierOnDevice(
        cdnFeatureModel: CDNFeatureModel,
        device: Classifier.Device,
        numThreads: Int
    ) {
        val settingsModel = dataManager?.get(SettingsModel::class.java)
        if (settingsModel != null) {
            if (settingsModel.isAnalyticsEnabled) {
                val entry = cdnFeatureModel.get("classifierOnDevice")

                try {
                    documentClassifier =
                        requireNotNull(entry) { "Could not find encrypted model classifierOnDevice" }
                            .let {
                                createClassifier(
                                    it,
                                    device,
                                    numThreads
                                ) as DocumentClassifier
                            }
                } catch (t: Exception) {
                    val debugName = entry?.run { takeIf { it.isAssetFile && DeviceUtil.isDebug(context) }?.name?.substringAfterLast("/") }
                    Log.e(TAG,"Failed to create classifierOnDevice classifier.", t)

                    cdnFeatureModel.clean("classifierOnDevice")
                    Analytics.add(MobileEvents.misc("classifierOnDeviceLoadingFailed"))
                }
            }
        } else {
            throw UnsupportedOperationException("$TAG must be configured before initialising!")
        }
    }

    /**
     * Publishes the corners as not detected, stops the stillness timer and makes these corners the
     * reference for the next still check.
     */
    private fun setCorners(corners: CornerPoints) {
        publishUpdate(ExtractionUpdateInterface.build(CornerState.getNotDetectedState(), corners.getPoints()))
        centeredSinceMs = -1L
        lastCorners = corners
    }

    /**
     * Converts the eight normalized corner coordinates (x and y of four corners) into absolute corner points.
     */
    private fun computeCorners(
        recognitionResults: List<Classifier.CornerRecognition>,
        absoluteWidth: Int,
        absoluteHeight: Int,
        offsetX: Int,
        offsetY: Int
    ): CornerPoints {
        // Anything other than exactly eight values in 0..1 gives empty corners. Values alternate x
        // then y for each corner; x = 0.25 with width 1000 and offset 40 gives 290.
        return when {
            recognitionResults.size == 8
                    && recognitionResults.all { it.value in 0f..1f } -> {
                val results = arrayListOf<PointF>()
                for (i in 0 until 4) {
                    val x = recognitionResults[i * 2].value * absoluteWidth + offsetX
                    val y = recognitionResults[i * 2 + 1].value * absoluteHeight + offsetY
                    results.add(i, PointF(x, y))
                }
                CornerPoints(
                    results[0],
                    results[1],
                    results[2],
                    results[3]
                )
            }
            else -> {
                CornerPoints() //Empty corners
            }
        }
    }

    /**
     * Builds the model through the factory using the init timeout from settings, or 5000 ms
     * without settings; callers cast the result to the type they expect, and a wrong type or a
     * factory failure throws into the caller's catch.
     */
    @Throws(Exception::class)
    private fun createClassifier(
        cdnEncryptedEntry: CDNEncryptedEntry,
        device: Classifier.Device,
        numThreads: Int
    ): Classifier {
        val start = SystemClock.uptimeMillis()
        Log.v(TAG, "Creating " + cdnEncryptedEntry + " classifier (device=%s, numThreads=%d) " + device + ", " + numThreads)

        val settingsModel = dataManager?.get(SettingsModel::class.java)

        val classifier = Classifier.ClassifierFactory.create(
            cdnEncryptedEntry = cdnEncryptedEntry,
            device = device,
            numThreads = numThreads,
            timeoutInMillis = settingsModel?.docFinderModelInitTimeoutInMs ?: 5_000
        )

        val modelCreationTime = SystemClock.uptimeMillis() - start
        Log.v(TAG,cdnEncryptedEntry.toString() + " classifier creation time: " + modelCreationTime)
        return classifier
    }

    /**
     * Returns true when the corner model loaded; on failure it clears the cached entry, reports
     * the failure and triggers the fallback, so init stops.
     */
    private fun loadCornerDetector(
        cdnFeatureModel: CDNFeatureModel,
        device: Classifier.Device,
        numThreads: Int
    ): Boolean =
        cdnFeatureModel.get("docfinderModel")
            .let { entry ->
                try {
                    cornerDetector = requireNotNull(entry) { "Could not find encrypted model for docfinderModel" }
                        .let { createClassifier(it, device, numThreads) as CornerDetector }

                    true
                } catch (t: Exception) {
                    val debugName = entry?.run { takeIf { it.isAssetFile && DeviceUtil.isDebug(context) }?.name?.substringAfterLast("/") }
                    Log.e(TAG,"Failed to create docfinderModel classifier.", t)

                    cdnFeatureModel.clean("docfinderModel")

                    Analytics.add(MobileEvents.misc("docFinderLoadingFailed"))
                    triggerFallback(IxrerexFallbackReason.LOW_PERFORMANCE)
                    false
                }
            }

    /**
     * Runs on the caller's thread up to the crop; detection then runs on the executor and the
     * callback on the main thread, so results arrive in submission order.
     */
    @WorkerThread
    @Throws(Exception::class)
    private fun cropAndRecognize(
        data: ImageSource,
        @NonNull previewProperties: PreviewProperties,
        metaData: Frame.MetaData,
        @NonNull extractionArea: Rect,
        callback: (List<Classifier.CornerRecognition>, ImageSource?) -> Unit
    ) {
        val returnSize = Size(-1, -1) //dont need this for our purpose
        val scalingFactor = 1.0f
        // Skipped while a capture runs or once the extraction has ended; the frame is then
        // released at once, as no callback will.
        if (dataExtractionActive.get() && !cropInProgress.get()) {
            // Overwrites the shared crop field with this frame's center crop at scale 1.
            croppedImageSource = CameraUtils.centerCropImageSource(
                data,
                previewProperties,
                metaData,
                extractionArea,
                scalingFactor,
                returnSize
            )

            val imgRect = Rect(0, 0, croppedImageSource?.Width() ?: 0, croppedImageSource?.Height() ?: 0)
            cropRect = CameraUtils.determineCropRect(imgRect, scalingFactor)

            Log.v(TAG,"cropped rgb; width: " + croppedImageSource?.Width() + " and height: " + croppedImageSource?.Height())

            // The corner model sees a 224x224 bitmap, while the full-size crop travels with the
            // callback for the later dewarp.
            croppedImageSource?.also { croppedRgb ->
                CameraUtils.rgb2bitmap(croppedRgb, 224, 224, 0)
                    ?.apply {
                        executor?.execute {
                            val cornerRecognitions = cornerDetector?.detect(this) ?: emptyList()

                            mainThreadHandler.post {
                                callback(cornerRecognitions, croppedRgb)
                            }
                        }
                    }
            }
        } else {
            cleanImages(data)
        }
    }

    /**
     * Scales to the 224x224 input without filtering and records the top ID type; called on the
     * executor thread from finishExtraction.
     */
    private fun classifyScaledBitmap(finalBitmap: Bitmap) {
        val scaledBitmap = Bitmap.createScaledBitmap(
            finalBitmap, 224, 224, false
        )
        classifyAsync(scaledBitmap) {
            val details =
            "Country = " + it.countryModel.topLabel + " \n" +
            "IDType = " + it.idTypeModel.topLabel + "\n" +
            "Side = " + it.sideModel.topLabel + "\n"

            Log.i(TAG,"Final result: \n" + details)
            val summary = "${it.countryModel.topLabel} | ${it.idTypeModel.topLabel} | ${it.sideModel.topLabel}"
            Log.i(TAG,summary)

            selectedIdType = it.idTypeModel.topLabel
            reportClassification(it)
        }
    }

    /**
     * Classifies on the calling thread and posts only the callback to the main thread; without a
     * classifier a default DocumentConfidences is used, and after an exception the callback never
     * runs.
     */
    private fun classifyAsync(
        data: Bitmap,
        callback: (DocumentConfidences) -> Unit
    ) {
        try {
            val result = documentClassifier?.classify(data) ?: DocumentConfidences()
            mainThreadHandler.post { callback(result) }
        } catch (t: Exception) {
            Log.w(TAG,t)
        }
    }

    /**
     * Reports the top prediction of each model plus the classifier's model file name; missing
     * predictions are sent as null.
     */
    private fun reportClassification(classificationModel: DocumentConfidences) {
        val parameters = MetaInfo().apply {
            put("idType", classificationModel.idTypeModel.topPrediction?.map)
            put("side", classificationModel.sideModel.topPrediction?.map)
            put("country", classificationModel.countryModel.topPrediction?.map)
            put("file", cdnFeatureModel?.get("classifierOnDevice")?.name)
        }

        Analytics.add(MobileEvents.misc("classifierOnDevice", parameters))
    }

    /**
     * Alignment is checked first: -1 asks the user to move closer and 1 says too close. Shape
     * checks run only when alignment passes, and either shape failure asks the user to hold
     * straight. The tolerances match the dewarp margins in finishExtraction.
     */
    private fun checkCornerPosition(corners: CornerPoints, isPortrait: Boolean): Boolean {
        val widthTolerance = 0.12f
        val heightTolerance = 0.32f
        return when (corners.checkAlignment(
            isPortrait,
            extractionArea,
            widthTolerance,
            heightTolerance
        )) {
            -1 -> {
                publishUpdate(ExtractionUpdateInterface.build<Any>(ExtractionUpdateState.moveCloser, null))
                false
            }

            1 -> {
                publishUpdate(ExtractionUpdateInterface.build<Any>(ExtractionUpdateState.tooClose, null))
                false
            }

            else -> when {
                !corners.isSquareish() -> {
                    publishUpdate(ExtractionUpdateInterface.build<Any>(ExtractionUpdateState.holdStraight, null))
                    false
                }

                !corners.isRectangular() -> {
                    publishUpdate(ExtractionUpdateInterface.build<Any>(ExtractionUpdateState.holdStraight, null))
                    false
                }

                else -> true
            }
        }
    }

    /**
     * Writes verbose detection statistics when enabled, publishes the capture, then dewarps and
     * classifies on the executor, after all detections already queued there.
     */
    private fun finishExtraction(
        processedRGB: ImageSource,
        cornerPoints: CornerPoints
    ) {
        if (Log.isLogEnabledForLevel(Log.LogLevel.VERBOSE)) {
            val size = detectionTimes.size
            val avg = detectionTimes.average()
            val max = detectionTimes.maxOrNull()
            val min = detectionTimes.minOrNull()
            val stats = """
                Detections: $size
                Avg: $avg
                Max: $max ; Min: $min
                """.trimIndent()

            val times = detectionTimes.joinToString(", ")
            LogUtils.logInfoInSubfolder("$statusText\n$stats\n$times", TAG, "${SystemClock.uptimeMillis()}_stats.txt")
            detectionTimes.clear()
        }

        // An empty corner list goes out with the detected state just before the shot is reported.
        publishUpdate(ExtractionUpdateInterface.build(CornerState.getDetectedState(), listOf<PointF>()))

        publishUpdate(ExtractionUpdateInterface.build(ExtractionUpdateState.shotTaken, extractionFrameData))

        // Dewarp margins are half of 12% of the top edge and half of 32% of the left edge; edges
        // of 500 and 300 give margins of 30 and 48 and an output of 560x396.
        executor?.execute {
            val croppedImage = CameraUtils.dewarp(
                processedRGB,
                cornerPoints.tL,
                cornerPoints.tR,
                cornerPoints.bR,
                cornerPoints.bL,
                cornerPoints.topLegLength * 0.12f / 2f,
                cornerPoints.leftLegLength * 0.32f / 2f,
                Size(
                    (cornerPoints.topLegLength + (cornerPoints.topLegLength * 0.12f)).toInt(),
                    (cornerPoints.leftLegLength + (cornerPoints.leftLegLength * 0.32f)).toInt()
                )
            )

            // Classification runs before saveImage is published; the classifier's callback itself
            // is posted to the main thread.
            classifyScaledBitmap(croppedImage)

            publishUpdate(ExtractionUpdateInterface.build(ExtractionUpdateState.saveImage, croppedImage))

            publishResult(null)
            // The crop is released only after dewarping has used it.
            cleanImages(processedRGB)
        }
    }
}
