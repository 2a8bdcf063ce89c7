/*
 * Reacts to the renderer's texture flow: a null texture stops the controller, and a real one is
 * stored on it and then attached to the camera.
 */
package com.jallelor.sdk.state

import android.graphics.SurfaceTexture
import com.jallelor.sdk.crypto.simpleNameOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class TextureCollector(

    private val scope: CoroutineScope,
    private val renderer: CameraController

): FlowCollector<SurfaceTexture?> {

    override suspend fun emit(value: SurfaceTexture?) {
        scope.simpleNameOf()

        when (value) {
            null -> {
                // no texture: stop the camera
                renderer.stop()
            }
            else -> {
                // Storing before attaching keeps the texture where releaseTexture will find it,
                // even if attaching throws.
                scope.simpleNameOf()
                //record it
                renderer.cameraTexture = value
                //turn it on
                renderer.applyTexture(value)
            }
        }

    }
}
