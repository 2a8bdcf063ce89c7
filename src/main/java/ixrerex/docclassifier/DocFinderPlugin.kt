package ixrerex.docclassifier

import android.content.Context
import com.ixrerex.core.MobileContext
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.models.ExtractionModeModel
import com.ixrerex.core.overlay.JVisionOverlay
import com.ixrerex.core.persistence.DataManager

/**
 * Builds the document finder for the core: its extraction client and the overlay that shows the
 * corners it reports.
 */
class DocFinderPlugin {

    /**
     * False once the session turned DocFinder off, after a fallback.
     */
    fun isUsable(dataManager: DataManager): Boolean =
        dataManager.get(ExtractionModeModel::class.java)?.isDocFinderEnabled != false

    fun getExtractionClient(context: Context): ExtractionClient = DocFinderClient(context)

    fun getOverlay(context: MobileContext): JVisionOverlay = CornerOverlay(context)
}
