package com.jallelor.sdk.shader

import android.content.Context
import com.jallelor.sdk.R
import com.jallelor.sdk.gl.ShaderLoader

/**
 * A [ShaderProgram] built from the default vertex shader and the stretch fragment shader.
 */
class StretchProgram(context: Context) : ShaderProgram() {
    init {
        // The program is loaded at construction, so this must run where a GL context is current.
        programId = ShaderLoader.loadProgram(context, R.raw.vertex_default, R.raw.fragment_stretch)
    }

    /**
     * Nothing extra is released; this class only sets programId and holds no other resources.
     */
    override fun release() { }
}
