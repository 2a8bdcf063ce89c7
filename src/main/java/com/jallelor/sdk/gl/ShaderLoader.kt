/*
 * Reads two raw GLSL resources as text, compiles a vertex shader and a fragment shader, attaches
 * both to a new program, links it and returns the program handle. Any compile or link failure
 * throws IllegalStateException with the GL info log.
 */
package com.jallelor.sdk.gl

import android.content.Context
import android.opengl.GLES20

/**
 * Builds GL programs from GLSL raw resources; needs a current GL context.
 */
object ShaderLoader {
    fun loadProgram(context: Context, vertexRes: Int, fragmentRes: Int): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, readRaw(context, vertexRes)))
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, readRaw(context, fragmentRes)))
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        // GL_LINK_STATUS writes 0 when linking failed.
        check(status[0] != 0) { "Program link failed: " + GLES20.glGetProgramInfoLog(program) }
        return program
    }

    private fun readRaw(context: Context, res: Int): String =
        context.resources.openRawResource(res).bufferedReader().use { it.readText() }

    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        // GL_COMPILE_STATUS writes 0 when compiling failed, so a bad shader throws before it is
        // attached.
        check(status[0] != 0) { "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader) }
        return shader
    }
}
