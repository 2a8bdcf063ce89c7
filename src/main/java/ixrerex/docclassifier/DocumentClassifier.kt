/*
 * Runs a multi-output image model that scores a document bitmap by side, country and ID type in
 * one pass. classify loads the bitmap into the inherited input buffer and runs inference into
 * three reused output buffers. It then wraps those buffers as DocumentConfidences, which result
 * keeps until the next call.
 */
package ixrerex.docclassifier

import android.graphics.Bitmap
import android.os.SystemClock
import com.ixrerex.commons.log.Log
import com.ixrerex.core.cdn.CDNEncryptedEntry

class DocumentClassifier @Throws(Exception::class) constructor(
    cdnEncryptedEntry: CDNEncryptedEntry,
    device: Classifier.Device,
    numThreads: Int,
    inputImageSizeX: Int = 224,
    inputImageSizeY: Int = 224,
    modelInitTimeout: Long
) : Classifier(cdnEncryptedEntry, device, numThreads, inputImageSizeX, inputImageSizeY, modelInitTimeout) {

    companion object {
        private val TAG = "k"
    }

    var result = DocumentConfidences()
        private set

    /**
     * Keys 0, 1 and 2 are the model's output indices. runModel reads them back as side, country
     * and ID type, so their order and sizes have to match the model.
     */
    private val outputs = mutableMapOf<Int, Any>()

    init {
        detectionType = Classifier.DetectionType.CLASSIFICATION

        // Each output is a batch of one row. The side and ID type rows are sized to their label
        // arrays so that LabelSelector can pair scores with labels.
        outputs[0] = Array(1) { FloatArray(SideResult.SIDE_LABELS.size) }
        outputs[1] = Array(1) { FloatArray(176) }
        outputs[2] = Array(1) { FloatArray(IdTypeResult.ID_TYPE_LABELS.size) }
    }

    override val bytesPerPixel
        get() = 4

    internal fun classify(bitmap: Bitmap): DocumentConfidences {
        loadImage(bitmap)
        // count execution time
        val startTime = SystemClock.uptimeMillis()
        runModel()
        Log.v("Timecost to run model inference: ${SystemClock.uptimeMillis() - startTime}")
        return result
    }

    open fun runModel() {
        // With no interpreter, inference is skipped and result is built from whatever the buffers
        // already hold, which is zeros before the first run.
        interpreter?.runForMultipleInputsOutputs(arrayOf(inputBuffer), outputs)
        val side = (outputs[0] as Array<*>)[0] as FloatArray
        val country = (outputs[1] as Array<*>)[0] as FloatArray
        val idType = (outputs[2] as Array<*>)[0] as FloatArray
        // The arrays passed here are the same buffers that every run writes into.
        result = DocumentConfidences(
            countryConfidences = country,
            idTypeConfidences = idType,
            sideConfidences = side
        )
        Log.d(TAG, "Country: ${result.countryModel.topLabel}; conf: ${result.countryConfidences.max()}")
        Log.d(TAG, "IdType: ${result.idTypeModel.topLabel}; conf: ${result.idTypeConfidences.max()}")
        Log.d(TAG, "Side: ${result.sideModel.topLabel}; conf: ${result.sideConfidences.max()}")
    }
}
