package com.ixrerex.core.extraction

/**
 * One update of an extraction: its [state] (an [ExtractionUpdateState] id) and the [data] that
 * goes with it.
 */
interface ExtractionUpdateInterface<T> {
    val state: Int?
    val data: T?

    companion object {
        @JvmStatic
        fun <T> build(state: Int, data: T?): ExtractionUpdateInterface<T> = Update(state, data)
    }
}

/**
 * A data class, so updates with equal state and data compare equal.
 */
private data class Update<T>(override val state: Int?, override val data: T?) : ExtractionUpdateInterface<T>
