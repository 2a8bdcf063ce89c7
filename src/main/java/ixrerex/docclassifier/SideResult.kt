/*
 * Wraps the two side scores and reports through LabelSelector whichever of BACKSIDE or FRONTSIDE
 * scores higher. The top label and prediction are computed from the array given to the
 * constructor.
 */
package ixrerex.docclassifier

class SideResult(private val sideConfidences: FloatArray) {

    companion object {
        val SIDE_LABELS = arrayOf(
            "BACKSIDE",
            "FRONTSIDE"
        )
    }

    var confidences = FloatArray(SIDE_LABELS.size) { 0f }
        internal set

    init {
        confidences = sideConfidences
    }

    val topLabel: String
        get() = LabelSelector.getTopLabel(sideConfidences, SIDE_LABELS)

    internal val topPrediction: ValueConfidence?
        get() = LabelSelector.getTopPrediction(sideConfidences, SIDE_LABELS)
}
