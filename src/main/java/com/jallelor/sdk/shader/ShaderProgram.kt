package com.jallelor.sdk.shader

/**
 * A GL program of the camera preview renderer.
 */
abstract class ShaderProgram {
    /**
     * Stays 0 until a subclass creates the program. GL never uses 0 for a valid program.
     */
    var programId = 0
        protected set

    abstract fun release()
}
