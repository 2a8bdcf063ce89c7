package com.ixrerex.commons.camera

import com.ixrerex.jvision.jvcorejava.swig.ImageSource

/**
 * One camera frame: its pixels and its [MetaData].
 */
class Frame(
    val imageSource: ImageSource,
    val metaData: MetaData
) {
    /**
     * When the frame was taken ([timeStamp]), how far it must be turned clockwise to stand upright
     * ([rotation], degrees) and whether the device was held upright ([isPortrait]).
     */
    data class MetaData(
        val timeStamp: Long,
        val rotation: Int = 0,
        val isPortrait: Boolean = true
    )
}
