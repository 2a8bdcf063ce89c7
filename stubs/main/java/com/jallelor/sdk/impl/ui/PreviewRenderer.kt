// Stand-in for the GL camera-preview renderer (no GL runs here): hands the camera a SurfaceTexture and reports the view's size.
package com.jallelor.sdk.impl.ui

import android.graphics.SurfaceTexture
import android.util.Size

internal class PreviewRenderer(private val view: PreviewView) {
    private var texture: SurfaceTexture? = null

    fun start(onTexture: (SurfaceTexture, Size) -> Unit) {
        val texture = SurfaceTexture(0).also { texture = it }
        view.post { onTexture(texture, Size(view.width, view.height)) }
    }

    fun stop() {
        texture = null
    }
}
