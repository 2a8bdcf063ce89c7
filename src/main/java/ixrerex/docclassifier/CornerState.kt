/*
 * Takes two distinct ids from the shared ExtractionUpdateState counter when first used, one for
 * detected corners and one for undetected corners.
 */
package ixrerex.docclassifier

import com.ixrerex.core.extraction.ExtractionUpdateState

internal object CornerState : ExtractionUpdateState() {

    private val DETECTED_STATE = ExtractionUpdateState.id.getAndIncrement()
    fun getDetectedState(): Int {
        return DETECTED_STATE
    }

    private val NOT_DETECTED_STATE = ExtractionUpdateState.id.getAndIncrement()
    fun getNotDetectedState(): Int {
        return NOT_DETECTED_STATE
    }
}
