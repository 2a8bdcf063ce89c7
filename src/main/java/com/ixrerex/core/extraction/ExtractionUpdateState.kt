package com.ixrerex.core.extraction

import java.util.concurrent.atomic.AtomicInteger

/**
 * The states an extraction reports in its updates. Each state is an id from the shared counter
 * [id], so subclasses add their own states without clashing.
 */
open class ExtractionUpdateState {
    companion object {
        /**
         * Ids follow initialisation order: centerId 0 through saveImage 6, then subclass states
         * continue from 7. Compare states by field, not by number.
         */
        @JvmField
        val id = AtomicInteger(0)

        /** No document found: center it in the frame. */
        @JvmField
        val centerId = id.getAndIncrement()

        @JvmField
        val moveCloser = id.getAndIncrement()

        @JvmField
        val tooClose = id.getAndIncrement()

        @JvmField
        val holdStraight = id.getAndIncrement()

        @JvmField
        val holdStill = id.getAndIncrement()

        /** The picture was taken; the update's data is the frame's data. */
        @JvmField
        val shotTaken = id.getAndIncrement()

        /** The update's data is the extracted image to save. */
        @JvmField
        val saveImage = id.getAndIncrement()
    }
}
