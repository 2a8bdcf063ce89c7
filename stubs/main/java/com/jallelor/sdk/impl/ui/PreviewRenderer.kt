// Stand-in for the GL camera-preview renderer (no GL runs here): builds its shader programs, hands the camera a SurfaceTexture and reports the view's size.
package com.jallelor.sdk.impl.ui

import android.graphics.SurfaceTexture
import android.util.Size
import com.jallelor.sdk.shader.BroadcastProgram
import com.jallelor.sdk.shader.ShaderProgram
import com.jallelor.sdk.shader.StretchProgram
import com.jallelor.sdk.shader.VignetteProgram

internal class PreviewRenderer(private val view: PreviewView) {
    private var programs: List<ShaderProgram> = emptyList()

    fun start(onTexture: (SurfaceTexture, Size) -> Unit) {
        // Each program loads its raw GLSL through ShaderLoader (GLES is Robolectric's shadow here).
        programs = listOf(BroadcastProgram(view.context), StretchProgram(view.context), VignetteProgram(view.context))
        val texture = SurfaceTexture(0)
        view.post { onTexture(texture, Size(view.width, view.height)) }
    }

    fun stop() {
        programs.forEach { it.release() }
        programs = emptyList()
    }
}
