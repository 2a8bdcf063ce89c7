/*
 * Keeps one shared LinefinderUpdateState and an update id taken once from the id counter when the
 * companion loads.
 */
package ixrerex.linefinder

import com.ixrerex.core.extraction.ExtractionUpdateState

class LinefinderUpdateState : ExtractionUpdateState() {
    companion object {
        @JvmField
        val instance: LinefinderUpdateState = LinefinderUpdateState()

        @JvmField
        var updateId: Int = id.getAndIncrement()
    }
}
