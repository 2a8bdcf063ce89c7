package com.ixrerex.commons.camera

/**
 * The sizes of a camera preview: the frames the camera delivers ([preview]) and the surface that
 * shows them ([surface]).
 */
data class PreviewProperties(
    val preview: Size,
    val surface: Size
)
