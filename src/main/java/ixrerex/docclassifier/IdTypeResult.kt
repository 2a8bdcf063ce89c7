/*
 * Wraps the ID type scores from the classifier and picks the best label from ID_TYPE_LABELS.
 * topPrediction is null and topLabel is empty when the score count differs from the label count.
 */
package ixrerex.docclassifier

class IdTypeResult(idTypeConfidences: FloatArray) {

    companion object {
        val ID_TYPE_LABELS = arrayOf("", "DL", "ID", "P")
    }

    var confidences = FloatArray(ID_TYPE_LABELS.size) { 0f }
        internal set

    init {
        confidences = idTypeConfidences
    }

    val topLabel: String
        get() = LabelSelector.getTopLabel(confidences, ID_TYPE_LABELS)

    internal val topPrediction: ValueConfidence?
        get() = LabelSelector.getTopPrediction(confidences, ID_TYPE_LABELS)
}
