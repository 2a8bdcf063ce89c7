package ixrerex.docclassifier

/**
 * confidences[i] is the score of COUNTRY_LABELS[i].
 */
class CountryConfidences(val confidences: FloatArray) {

    companion object {
        /**
         * Index order must match the model's country output; read from the plain label list
         * country_labels.txt beside this class, one label a line.
         */
        val COUNTRY_LABELS: Array<String> by lazy {
            // A missing resource throws NullPointerException, and blank lines are dropped so they
            // take no output index.
            CountryConfidences::class.java.getResourceAsStream("country_labels.txt")!!
                .bufferedReader().readLines().filter { it.isNotBlank() }.toTypedArray()
        }
    }

    val topLabel: String
        get() = LabelSelector.getTopLabel(confidences, COUNTRY_LABELS)

    internal val topPrediction: ValueConfidence?
        get() = LabelSelector.getTopPrediction(confidences, COUNTRY_LABELS)
}
