/*
 * Picks the highest score in a confidence array and pairs it with the label at the same index.
 */
package ixrerex.docclassifier

internal object LabelSelector {

    internal fun getTopPredictionIndex(confidencesArray: FloatArray, stringsArray: Array<String>): Int {
        // Ties go to the lowest index, so [0.2, 0.7, 0.7] gives 1.
        return confidencesArray.indexOfFirst { it == confidencesArray.maxOrNull() }
    }

    internal fun getTopPrediction(confidenceArray: FloatArray, stringArray: Array<String>): ValueConfidence? {
        val topPredictionIndex = getTopPredictionIndex(confidenceArray, stringArray)
        // Labels are matched only when both arrays have the same length; otherwise the result is
        // null. Example: [0.1, 0.9] with BACKSIDE, FRONTSIDE gives FRONTSIDE at 0.9.
        return if (confidenceArray.size == stringArray.size) {
            ValueConfidence(
                stringArray[topPredictionIndex],
                confidenceArray[topPredictionIndex]
            )
        } else {
            null
        }
    }

    internal fun getTopLabel(confidenceArray: FloatArray, stringArray: Array<String>): String {
        // A null prediction becomes an empty string.
        return getTopPrediction(confidenceArray, stringArray)?.value.orEmpty()
    }
}
