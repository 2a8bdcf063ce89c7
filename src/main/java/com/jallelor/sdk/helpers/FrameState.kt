/*
 * Keeps a nullable camera and an integer that setState always replaces together; before any call
 * the index reads zero and the camera null.
 */
package com.jallelor.sdk.helpers

import com.jallelor.sdk.cameray.CameraDevice

/**
 * Holds the current camera together with an index.
 */
internal class FrameState {
    private var index: Int = 0
    private var camera: CameraDevice? = null

    internal fun getIndex() = index

    internal fun getCamera() = camera

    internal fun setState(camera: CameraDevice?, index: Int) {
        this.camera = camera
        this.index = index
    }
}
