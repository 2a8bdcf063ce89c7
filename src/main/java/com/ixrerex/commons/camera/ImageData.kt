package com.ixrerex.commons.camera

/**
 * An image the SDK extracted and saved: where it is ([path]), its [size], format and the
 * [timestamp] of its frame.
 */
open class ImageData {
    var path: String? = null
    /**
     * size is never replaced; callers set its width and height in place.
     */
    val size: Size = Size()
    var mimeType: String? = null
    var fileType: String? = null
    var timestamp: Long = 0L
}
