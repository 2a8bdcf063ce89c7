// Stand-in for the GL camera-preview renderer (no GL runs here): builds its shader programs, hands the camera a SurfaceTexture, reports the view's size and draws continuously on a thread of its own.
package com.jallelor.sdk.impl.ui

import android.graphics.SurfaceTexture
import android.util.Size
import com.jallelor.sdk.shader.BroadcastProgram
import com.jallelor.sdk.shader.ShaderProgram
import com.jallelor.sdk.shader.StretchProgram
import com.jallelor.sdk.shader.VignetteProgram
import kotlin.concurrent.thread

internal class PreviewRenderer(private val view: PreviewView) {
    private var programs: List<ShaderProgram> = emptyList()
    @Volatile private var drawing = false

    /** [onFrame] runs on the GL thread after each frame drawn, at about the display's 60 frames a second. */
    fun start(onTexture: (SurfaceTexture, Size) -> Unit, onFrame: () -> Unit) {
        // Each program loads its raw GLSL through ShaderLoader (GLES is Robolectric's shadow here).
        programs = listOf(BroadcastProgram(view.context), StretchProgram(view.context), VignetteProgram(view.context))
        val texture = SurfaceTexture(0)
        view.post { onTexture(texture, Size(view.width, view.height)) }
        drawing = true
        thread(isDaemon = true, name = "GLThread") {
            while (drawing) {
                onFrame()
                Thread.sleep(FRAME_MILLIS)
            }
        }
    }

    fun stop() {
        drawing = false
        programs.forEach { it.release() }
        programs = emptyList()
    }

    private companion object {
        const val FRAME_MILLIS = 16L
    }
}
