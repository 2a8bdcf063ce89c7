/*
 * Copies two card detector resources into the linefinder environment by calling
 * Environment.extractFile once for each, with a resource path, a hex string and an .xml suffix;
 * callers share one companion instance.
 */
package ixrerex.linefinder

import android.content.Context

import com.ixrerex.core.environment.Environment
import com.ixrerex.core.extraction.linefinder.environment.LinefinderEnvironment

import java.security.NoSuchAlgorithmException

class CardDetectorExtractor {
    // Unpacks the card detector configuration files into the linefinder environment
    @Throws(NoSuchAlgorithmException::class)
    fun extractCardDetectorFiles(context: Context) {
        // The calls run in order, so if the first throws NoSuchAlgorithmException the second
        // resource is never extracted.
        Environment.extractFile(
            context,
            LinefinderEnvironment::class.java,
            "card_detector/fast_findcard_config",
            "883c940b7493ee4322cc1f30cbdb079226245a520905acb1a5f48bcdd82710f7",
            ".xml"
        )
        Environment.extractFile(
            context,
            LinefinderEnvironment::class.java,
            "card_detector/card_detection_engine",
            "55008866990a7ac4b4eb782d8110a1d54e9d9725e814f41c23e12421ab73d664",
            ".xml"
        )
    }

    companion object {
        @JvmField
        val instance = CardDetectorExtractor()
    }
}
