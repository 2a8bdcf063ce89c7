/*
 * Runs a corner-detection model over a bitmap and turns its eight output values into a list of
 * CornerRecognition entries. detect loads the frame into the inherited input buffer and calls
 * runInference, which fills the single-row output array; it then reads each value back through
 * getCornerScore. The output array is reused by every call, and detect is synchronized so that one
 * frame's values are read before another frame overwrites them.
 */
package ixrerex.docclassifier

import android.graphics.Bitmap
import android.os.SystemClock
import com.ixrerex.commons.log.Log
import com.ixrerex.core.cdn.CDNEncryptedEntry
import java.util.Locale

class CornerDetector(
    cdnEncryptedEntry: CDNEncryptedEntry,
    device: Classifier.Device,
    numThreads: Int,
    inputImageSizeX: Int = 224,
    inputImageSizeY: Int = 224,
    modelInitTimeout: Long
) : Classifier(cdnEncryptedEntry, device, numThreads, inputImageSizeX, inputImageSizeY, modelInitTimeout) {

    /**
     * Replaced in init by a 1x8 array, and each runInference writes into that same array in place.
     */
    private var output: Array<FloatArray> = arrayOf()

    init {
        // the out size is 4x2
        output = Array(1) { FloatArray(8) }
        detectionType = Classifier.DetectionType.CORNER_DETECTION
    }

    /**
     * labelIndex runs from 0 to 7 in the order runInference logs them; for example, index 2 is the
     * first value of the TR pair.
     */
    fun getCornerScore(labelIndex: Int) = output[0][labelIndex]
    public override fun getNumOutputs(): Int {
        return 4
    }

    override fun runInference() {
        interpreter?.run(inputBuffer, output)
        Log.d(TAG, String.format(Locale.US,
            "TL(%f, %f), TR(%f, %f), BR(%f, %f), BL(%f, %f)",
            output[0][0], output[0][1], output[0][2], output[0][3],
            output[0][4], output[0][5], output[0][6], output[0][7]))
    }

    @Synchronized
    fun detect(frame: Bitmap): List<Classifier.CornerRecognition> {
        val corners = ArrayList<Classifier.CornerRecognition>()

        // When the model is not initialized, the result is an empty list rather than an error.
        if (isInitialized()) {
            loadImage(frame)

            // Run the inference call.
            val startTime: Long = SystemClock.uptimeMillis()
            runInference()
            val endTime = SystemClock.uptimeMillis()
            Log.v(TAG, "Timecost to run model inference: " + (endTime - startTime))

            // One entry per output value.
            for (i in cornerIndices) {
                corners.add(
                    Classifier.CornerRecognition(
                        i.toString(),
                        null,
                        getCornerScore(i)
                    )
                )
            }
        }

        return corners
    }

    companion object {
        const val TAG = "d"
        private val cornerIndices = 0..7
    }
}
