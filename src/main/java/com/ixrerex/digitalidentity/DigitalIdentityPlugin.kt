/*
 * Builds the digital identity scan part: getScanPart narrows the generic credential and model to
 * their digital-identity types, failing fast on a mismatch, then passes them to
 * DigitalIdentityScanPart.
 */
package com.ixrerex.digitalidentity

import com.ixrerex.core.Controller
import com.ixrerex.core.models.DigitalIdScanPartModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.plugins.ScanPartPlugin
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import ixrerex.digitalidentity.DigitalIdentityScanPart

class DigitalIdentityPlugin : ScanPartPlugin {

    override val version = "4.6.1 (6)"

    override fun <T : ScanPartModel> getScanPart(
        controller: Controller,
        credential: IxrerexCredential,
        scanPartModel: T,
        scanPartInterface: IxrerexScanPartInterface
    ): ScanPart<*> {
        // The as? cast yields null on a mismatch, and the elvis turns that into an
        // IllegalArgumentException naming the received credential.
        val ixrerexIDCredential = credential as? IxrerexIDCredential ?: throw IllegalArgumentException("Wrong credential! Found: $credential, expected: IxrerexIDCredential")
        // Checked after the credential, so when both are wrong only the credential error is
        // reported.
        val digitalIdScanPartModel =
            scanPartModel as? DigitalIdScanPartModel ?: throw IllegalArgumentException("Wrong scan-part model! Found: $scanPartModel, expected: DigitalIdScanPartModel")
        return DigitalIdentityScanPart(controller, ixrerexIDCredential, digitalIdScanPartModel, scanPartInterface)
    }
}
