package com.ixrerex.core.models

/**
 * The model of a digital-identity scan part: the digital document the user selected and, once the backend reported
 * it, the verification's outcome.
 */
class DigitalIdScanPartModel(val selectionModel: Selection) : ScanPartModel() {
    /**
     * Null until setResult is called; only this class can write it.
     */
    var result: String? = null
        private set

    /**
     * Takes the outcome as the backend reported it.
     */
    fun setResult(outcome: String) {
        result = outcome
    }

    /** The selected digital document type. */
    class Selection(val digitalDocumentType: DigitalDocumentType)

    /** A digital document type; [type] is the subtype the backend knows it by. */
    class DigitalDocumentType(val type: String)
}
