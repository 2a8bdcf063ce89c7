package com.ixrerex.commons.camera

/**
 * A width and height in pixels.
 */
data class Size(
    var width: Int = 0,
    var height: Int = 0
)
