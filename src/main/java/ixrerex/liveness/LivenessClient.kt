/*
 * Drives a face-distance capture as an extraction client. Each preview frame goes through the
 * injected face finder, and a frame without a face only publishes a centring hint. For a frame
 * with a face, the width of its box picks the phase. A distance calculator, built from the preview
 * of the first face frame, fixes a first distance; two frames are saved there, then the
 * calculator's transition count in between, then two at the next distance. Every hint and save
 * goes through publish, so the analytics see each state change. init must run before process, and
 * it resets all phase state.
 */
package ixrerex.liveness

import android.content.Context
import android.graphics.Rect
import com.ixrerex.analytics.Analytics
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.ImageData
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.extraction.ExtractionUpdateState
import com.ixrerex.core.models.AuthorizationModel
import com.ixrerex.jvision.jvcorejava.swig.ImageSource

/**
 * Takes liveness frames at a first distance, then while the face moves to the other distance
 * (transition) and at the other distance, saving each; its result is the saved frames. Frames
 * without a face, too near or too far, or away from the distance wanted get a hint update.
 */
internal class LivenessClient(
    context: Context,
    private val authorizationModel: AuthorizationModel,
    private val findFace: (LivenessFrame) -> FaceArea,
) : ExtractionClient(context) {

    private val analytics = LivenessAnalytics()
    private var extractionClient: LivenessExtractionClient<ImageData>? = null
    private var distanceCalculator: LivenessDistanceCalculator? = null
    /**
     * These are the frames saved in each phase; the when in process reads their sizes to know the
     * phase, so a frame counts only once it is saved here.
     */
    private val firstImages = mutableListOf<ExtractedFrame>()
    private val transitionImages = mutableListOf<ExtractedFrame>()
    private val nextImages = mutableListOf<ExtractedFrame>()

    override fun init() {
        super.init()
        // A missing session key throws IllegalArgumentException here, before any frame is handled.
        val sessionKey = requireNotNull(authorizationModel.sessionKey) { "The session has no key for its files" }
        extractionClient = LivenessExtractionClient(context, ImageData::class.java, sessionKey)
        // Dropping the calculator makes the next face frame build a new one from the current
        // preview, with no first distance set.
        distanceCalculator = null
        firstImages.clear()
        transitionImages.clear()
        nextImages.clear()
        analytics.clear()
    }

    override fun process(
        imageSource: ImageSource,
        previewProperties: PreviewProperties,
        metaData: Frame.MetaData,
        extractionArea: Rect
    ) {
        val frame = LivenessFrame(metaData.timeStamp, imageSource, metaData, previewProperties, extractionArea)
        val area = findFace(frame)
        // Without a face rectangle there is no width to measure, so the frame ends after the hint.
        val roiWidth = area.rect?.width() ?: run {
            analytics.markNoFace()
            publish(ExtractionUpdateState.centerId)
            return
        }
        val calculator = distanceCalculator ?: LivenessDistanceCalculator(
            previewProperties.preview, MIN_NEAR_FAR_RATIO, TOO_NEAR_THRESHOLD, TOO_FAR_THRESHOLD, TRANSITION_IMAGES_COUNT
        ).also { distanceCalculator = it }
        when {
            // The too-near and too-far checks come before every phase, so a frame outside those
            // widths is never saved.
            calculator.isAboveTooNearWidth(roiWidth) -> publish(ExtractionUpdateState.tooClose)
            calculator.isBelowTooFarWidth(roiWidth) -> publish(ExtractionUpdateState.moveCloser)
            firstImages.size < REQUIRED_IMAGES_COUNT -> {
                // Only a frame that finds no first distance yet tries to fix one; if it stays
                // null, the frame is dropped without a hint and the next face frame tries again.
                if (calculator.firstDistance == null) calculator.setFirstDistanceFrom(roiWidth)
                val firstDistance = calculator.firstDistance ?: return
                if (!calculator.isAt(firstDistance, roiWidth)) return hintTowards(firstDistance)
                firstImages += extract(frame, area)
                // With two required frames, the second save hands a copy of the list to the
                // calculator and reports that distance's timings; the next face frame then falls
                // into the transition branch.
                if (firstImages.size == REQUIRED_IMAGES_COUNT) {
                    calculator.setImages(firstDistance, firstImages)
                    reportAnalytics(firstDistance)
                }
            }

            transitionImages.size < calculator.requiredTransitionImagesCount -> {
                if (!calculator.isAtTransition(roiWidth, transitionImages.size)) {
                    // Off the transition width the hint points to the next distance; with no next
                    // distance known, the frame is dropped without a hint.
                    return hintTowards(calculator.getNextDistance() ?: return)
                }
                transitionImages += extract(frame, area)
            }

            else -> {
                val nextDistance = calculator.getNextDistance() ?: return
                if (!calculator.isAt(nextDistance, roiWidth)) return hintTowards(nextDistance)
                nextImages += extract(frame, area)
                if (nextImages.size == REQUIRED_IMAGES_COUNT) {
                    calculator.setImages(nextDistance, nextImages)
                    reportAnalytics(nextDistance)
                    // Waits for the files, so that the result names only written images.
                    extractionClient?.shutdown(true)
                    // Near and far frames come from the calculator, whichever distance was taken
                    // first; the transition list is copied.
                    publishResult(
                        LivenessResult(
                            calculator.nearImages.orEmpty(), transitionImages.toList(), calculator.farImages.orEmpty()
                        )
                    )
                }
            }
        }
    }

    override fun cancel() {
        super.cancel()
        // Passes false, where the finished path passes true to wait for the written files.
        extractionClient?.shutdown(false)
    }

    private fun extract(frame: LivenessFrame, area: FaceArea): ExtractedFrame {
        // Every save first publishes holdStill, which the analytics take as the start of that
        // state.
        publish(ExtractionUpdateState.holdStill)
        val imageData = requireNotNull(extractionClient)
            .extract(frame.imageSource, frame.previewProperties, frame.metadata, frame.extractionArea)
        return ExtractedFrame(imageData, area)
    }

    private fun LivenessDistanceCalculator.isAt(distance: DistanceType, roiWidth: Int) =
        if (distance == DistanceType.NEAR) isNear(roiWidth) else isFar(roiWidth)

    private fun LivenessDistanceCalculator.setImages(distance: DistanceType, images: List<ExtractedFrame>) =
        if (distance == DistanceType.NEAR) setNearImages(images.toList()) else setFarImages(images.toList())

    /**
     * A face asked to reach NEAR gets moveCloser; one asked to reach FAR gets tooClose, to move
     * back.
     */
    private fun hintTowards(distance: DistanceType) =
        publish(if (distance == DistanceType.NEAR) ExtractionUpdateState.moveCloser else ExtractionUpdateState.tooClose)

    private fun publish(state: Int) {
        val update = ExtractionUpdateInterface.build<Any>(state, null)
        analytics.onExtractionStateChanged(update)
        publishUpdate(update)
    }

    private fun reportAnalytics(distance: DistanceType) {
        Analytics.add(MobileEvents.performance("liveness", analytics.buildMetaInfo(distance)))
    }

    private companion object {
        /**
         * Two frames are needed per distance; the other four values are only passed to the
         * calculator.
         */
        const val REQUIRED_IMAGES_COUNT = 2
        const val TRANSITION_IMAGES_COUNT = 3
        const val MIN_NEAR_FAR_RATIO = 1.3
        const val TOO_NEAR_THRESHOLD = 0.8
        const val TOO_FAR_THRESHOLD = 0.2
    }
}

/**
 * The saved liveness frames, at each distance and in between.
 */
class LivenessResult(
    val nearImages: List<ExtractedFrame>,
    val transitionImages: List<ExtractedFrame>,
    val farImages: List<ExtractedFrame>,
)
