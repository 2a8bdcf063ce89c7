package ixrerex.docclassifier

import android.content.Context
import com.ixrerex.core.MobileContext
import com.ixrerex.core.extraction.ExtractionClient
import com.ixrerex.core.overlay.JVisionOverlay

/**
 * Builds the document finder for the core: its extraction client and the overlay that shows the
 * corners it reports.
 */
class DocFinderPlugin {

    /**
     * Each call builds a new client, and nothing here is shared with the overlay.
     */
    fun getExtractionClient(context: Context): ExtractionClient = DocFinderClient(context)

    fun getOverlay(context: MobileContext): JVisionOverlay = CornerOverlay(context)
}
