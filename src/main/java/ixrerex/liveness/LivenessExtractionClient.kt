/*
 * Returns an ImageData record for a camera frame at once and writes the cropped, compressed image
 * to the data directory on a background thread pool. extract fills in the path, size, types and
 * timestamp, then queues saveExtractedImage, so the file may not exist when the record is
 * returned. The pool is created on the first extract and again after any shutdown. shutdown either
 * cancels at once or lets tasks drain for up to 20 seconds. Failures in the save task are only
 * logged.
 */
package ixrerex.liveness

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.ixrerex.commons.camera.CameraUtils
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.ImageData
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.log.Log
import com.ixrerex.commons.log.LogUtils
import com.ixrerex.core.environment.CpuInfo
import com.ixrerex.core.environment.Environment
import com.ixrerex.core.models.AuthorizationModel
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import com.ixrerex.sdk.enums.IxrerexCredentialPart
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max

internal class LivenessExtractionClient<T : ImageData>(
        context: Context,
        private val imageClass: Class<T>,
        private val sessionKey: AuthorizationModel.SessionKey,
        private val compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.WEBP,
        private val compressQuality: Int = 95,
        private val mimeType: String = "image/webp",
        private val fileType: String = "WEBP",
) : ImageExtractionClient<T> {

    /**
     * Null until the first extract. It is replaced whenever the current pool has been shut down.
     */
    private var executor: ExecutorService? = null
    private val dataDirectory: File = Environment.getDataDirectory(context)

    override fun extract(
            imageSource: ImageSource,
            previewProperties: PreviewProperties,
            metadata: Frame.MetaData,
            extractionArea: Rect,
    ): T {
        // The pool is created lazily on first use, and again after a shutdown.
        ensureExecutor()

        // The name depends only on the frame timestamp, so frames with equal timestamps write to
        // the same file.
        val imageFileName = String.format(Locale.ENGLISH, "tmp_%d", metadata.timeStamp)
        val imageFile = File(dataDirectory, imageFileName)
        // newInstance needs a no-argument constructor on imageClass. The size comes from the whole
        // image source, not from extractionArea.
        val imageData = imageClass.newInstance().apply {
            path = imageFile.absolutePath
            size.width = imageSource.Width()
            size.height = imageSource.Height()
            this.mimeType = this@LivenessExtractionClient.mimeType
            this.fileType = this@LivenessExtractionClient.fileType
            this.timestamp = metadata.timeStamp
        }

        // Returns before the write finishes, so callers reading path must allow for the file
        // appearing later or not at all.
        executor?.submit {
            saveExtractedImage(
                    imageSource,
                    previewProperties,
                    metadata,
                    extractionArea,
                    imageFile
            )
        }

        return imageData
    }

    /**
     * Shuts down the worker thread pool. If [awaitTermination] is false, all pending tasks will be canceled
     * immediately; otherwise pending tasks get up to 20 seconds to finish.
     */
    override fun shutdown(awaitTermination: Boolean) {
        if (!awaitTermination) {
            executor?.shutdownNow()
        } else {
            executor?.apply {
                shutdown()
                try {
                    if (!awaitTermination(20, TimeUnit.SECONDS)) {
                        // Cancel currently executing tasks.
                        this.shutdownNow()
                    }
                } catch (e: InterruptedException) {
                    shutdownNow()
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    private fun ensureExecutor() {
        // The condition is true both when no pool exists and when the pool is shut down.
        if (executor?.isShutdown != false) createExecutor()
    }

    private fun createExecutor() {
        // Stops any previous pool before replacing it. The thread count is half the CPUs with a
        // minimum of 2: 8 cores give 4 threads and 2 cores give 2.
        shutdown(false)
        executor = Executors.newFixedThreadPool(max(2, CpuInfo.getCpuCount() / 2))
    }

    private fun saveExtractedImage(
            imageSource: ImageSource,
            previewProperties: PreviewProperties,
            metaData: Frame.MetaData,
            extractionArea: Rect,
            destinationFile: File,
    ) {
        try {
            val bitmap = CameraUtils.getBitmap(
                    imageSource,
                    previewProperties,
                    metaData,
                    extractionArea
            ) ?: return
            // The verbose dump is an extra debug copy. The real output is written by saveBitmap
            // below, encrypted with the session key.
            if (Log.isLogEnabledForLevel(Log.LogLevel.VERBOSE)) {
                LogUtils.dumpImageInSubfolder(
                        bitmap,
                        "LivenessExtractionClient",
                        compressFormat,
                        compressQuality,
                        IxrerexCredentialPart.FACE.toString() + '_' + destinationFile.name
                )
            }
            CameraUtils.saveBitmap(
                    bitmap,
                    destinationFile,
                    compressFormat,
                    compressQuality,
                    sessionKey
            )
            // Reached only after a successful save; if saveBitmap throws, the bitmap is not
            // recycled here.
            bitmap.recycle()
        } catch (e: Exception) {
            Log.printStackTrace(e)
        } catch (e: OutOfMemoryError) {
            Log.printStackTrace(e)
            System.gc()
        }
    }
}
