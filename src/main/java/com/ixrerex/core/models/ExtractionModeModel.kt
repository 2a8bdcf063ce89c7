package com.ixrerex.core.models

import com.ixrerex.core.model.StaticModel

/**
 * Which extraction methods the session may use; DocFinder is turned off after it fell back.
 */
class ExtractionModeModel : StaticModel {
    /**
     * True until the session turns DocFinder off after a fallback.
     */
    var isDocFinderEnabled: Boolean = true
}
