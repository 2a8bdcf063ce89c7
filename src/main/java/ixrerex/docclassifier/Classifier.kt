package ixrerex.docclassifier

import android.graphics.Bitmap
import com.ixrerex.ale.swig.AESGCMInputStream
import com.ixrerex.core.cdn.CDNEncryptedEntry
import org.tensorflow.lite.Interpreter
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A model run on images of inputImageSizeX x inputImageSizeY pixels. The model bytes are decrypted
 * from the entry and the interpreter is created within modelInitTimeout ms, else the constructor
 * throws.
 */
abstract class Classifier(
    cdnEncryptedEntry: CDNEncryptedEntry,
    device: Device,
    numThreads: Int,
    private val inputImageSizeX: Int,
    private val inputImageSizeY: Int,
    modelInitTimeout: Long
) {
    enum class Device { CPU }

    enum class DetectionType { CORNER_DETECTION, CLASSIFICATION }

    /**
     * One output value of the model ([value]), identified by [id].
     */
    data class CornerRecognition(val id: String, val title: String?, val value: Float)

    object ClassifierFactory {
        /**
         * A CornerDetector for the docfinderModel entry, else a DocumentClassifier.
         */
        @Throws(Exception::class)
        fun create(cdnEncryptedEntry: CDNEncryptedEntry, device: Device, numThreads: Int, timeoutInMillis: Long): Classifier =
            if (cdnEncryptedEntry.id == "docfinderModel")
                /**
                 * Only the exact id "docfinderModel" gives corner detection; any other id builds a
                 * DocumentClassifier.
                 */
                CornerDetector(cdnEncryptedEntry, device, numThreads, modelInitTimeout = timeoutInMillis)
            else
                DocumentClassifier(cdnEncryptedEntry, device, numThreads, modelInitTimeout = timeoutInMillis)
    }

    var detectionType: DetectionType? = null

    protected var interpreter: Interpreter? = null

    /**
     * stop() may run on another thread than the one reading isReady.
     */
    @Volatile
    private var stopped = false

    /**
     * Bytes of one pixel in the input buffer: 3 for RGB, 4 for RGBA.
     */
    open val bytesPerPixel: Int
        get() = 3

    /**
     * Lazy so that a subclass override of bytesPerPixel is read after construction, for example
     * 224 x 224 x 3 = 150,528 bytes.
     */
    protected val inputBuffer: ByteBuffer by lazy {
        ByteBuffer.allocateDirect(inputImageSizeX * inputImageSizeY * bytesPerPixel).order(ByteOrder.nativeOrder())
    }

    init {
        // Loading runs on its own thread so get can bound it; on timeout a TimeoutException leaves
        // the constructor and interpreter stays null.
        val executor = Executors.newSingleThreadExecutor()
        try {
            interpreter = executor.submit<Interpreter> {
                // Asset entries must carry assets, else this throws NullPointerException.
                val input = if (cdnEncryptedEntry.isAssetFile) cdnEncryptedEntry.assets!!.open(cdnEncryptedEntry.name)
                else FileInputStream(cdnEncryptedEntry.name)
                val bytes = AESGCMInputStream(input, cdnEncryptedEntry.key, cdnEncryptedEntry.iv).use { it.readBytes() }
                val model = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).put(bytes)
                // put left the position at the end; the interpreter must read from 0.
                model.rewind()
                Interpreter(model, Interpreter.Options().setNumThreads(numThreads))
            }.get(modelInitTimeout, TimeUnit.MILLISECONDS)
        } finally {
            // Interrupts a load still running after a timeout or failure.
            executor.shutdownNow()
        }
    }

    fun isInitialized(): Boolean = interpreter != null

    /**
     * Initialized and not stopped.
     */
    val isReady: Boolean
        get() = isInitialized() && !stopped

    protected open fun getNumOutputs(): Int = 0

    protected open fun runInference() {}

    /**
     * Writes the bitmap's pixels, scaled to the input size, into the input buffer.
     */
    protected fun loadImage(bitmap: Bitmap) {
        // Frames already at the input size skip the scaling copy.
        val scaled = if (bitmap.width == inputImageSizeX && bitmap.height == inputImageSizeY) bitmap
        else Bitmap.createScaledBitmap(bitmap, inputImageSizeX, inputImageSizeY, true)
        val pixels = IntArray(inputImageSizeX * inputImageSizeY)
        scaled.getPixels(pixels, 0, inputImageSizeX, 0, 0, inputImageSizeX, inputImageSizeY)
        // Rewinds so each image overwrites the last from the start.
        inputBuffer.rewind()
        for (pixel in pixels) {
            // Pixels are ARGB ints; bytes go in as R, G, B, with alpha last only for 4-byte input.
            inputBuffer.put((pixel shr 16 and 0xFF).toByte())
            inputBuffer.put((pixel shr 8 and 0xFF).toByte())
            inputBuffer.put((pixel and 0xFF).toByte())
            if (bytesPerPixel == 4) inputBuffer.put((pixel ushr 24).toByte())
        }
        // Rewinds so the interpreter reads the image from its first byte.
        inputBuffer.rewind()
    }

    /**
     * Stops handing out results (isReady turns false); the model stays loaded until [release].
     */
    fun stop() {
        stopped = true
    }

    fun release() {
        stopped = true
        // After release, isInitialized() is false too.
        interpreter?.close()
        interpreter = null
    }
}
