package ixrerex.liveness

import android.graphics.Rect
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.ImageData
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.jvision.jvcorejava.swig.ImageSource

/**
 * Turns a camera frame into ImageData, usually saving the image as a side effect.
 */
internal interface ImageExtractionClient<T> where T : ImageData {

    /**
     * Extract one instance based on the given parameters. Usually saves the instance on disk and
     * must create a valid instance of [ImageData] with all necessary information populated.
     *
     * @param imageSource instance of an image to extract
     * @param previewProperties the current preview properties for the given [ImageSource]
     * @param metadata the metadata of the given [ImageSource]
     * @param extractionArea the area to extract from the [ImageSource]
     *
     * @return a valid [ImageData] instance
     */
    fun extract(
            imageSource: ImageSource,
            previewProperties: PreviewProperties,
            metadata: Frame.MetaData,
            extractionArea: Rect,
    ): T

    /**
     * If awaitTermination is false, pending work is dropped; otherwise it is given time to finish.
     */
    fun shutdown(awaitTermination: Boolean)
}
