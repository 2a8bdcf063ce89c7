/*
 * Builds the NFC scan part for ID credentials and decides whether NFC reading applies to a
 * selected document. Device and reader work goes to one controller fetched from ServiceLocator.
 * getScanPart checks the credential, model and document-data types before constructing NfcScanPart
 * with that controller. isUsable requires NFC hardware and fills a missing issuing country. It
 * then consults the variant part and a data-manager lookup. preload and unload bracket the
 * controller's use.
 */
package com.ixrerex.core.extraction.nfc

import com.ixrerex.core.Controller
import com.ixrerex.core.ServiceLocator
import com.ixrerex.core.extraction.mrz.model.MrzDataModel
import com.ixrerex.core.extraction.nfc.core.NfcControllerInterface
import com.ixrerex.core.extraction.nfc.scanpart.NfcScanPart
import com.ixrerex.core.models.PhysicalIdScanPartModel
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.plugins.ScanPartPlugin
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.credentials.IxrerexIDCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface
import ixrerex.nfc.a
import ixrerex.nfc.b

class NfcPlugin : ScanPartPlugin {
    /**
     * Resolved once per plugin instance and handed to every NfcScanPart, so all scan parts and
     * unload act on the same controller state.
     */
    private val nfcController =
        ServiceLocator.getServiceImplementation(
            NfcControllerInterface::class.java
        )

    override val version: String = "4.6.1 (6)"

    override fun <T : ScanPartModel> getScanPart(
        controller: Controller,
        credential: IxrerexCredential,
        scanPartModel: T,
        scanPartInterface: IxrerexScanPartInterface
    ): ScanPart<*> {
        // Each mismatch throws IllegalArgumentException, so a wrong combination fails here at
        // construction rather than during reading.
        if (credential !is IxrerexIDCredential) {
            throw IllegalArgumentException("credential needs to be instance of IxrerexIDCredential")
        }
        if (scanPartModel !is PhysicalIdScanPartModel) {
            throw IllegalArgumentException("scanPart needs to be instance of PhysicalIdScanPartModel")
        }
        if (scanPartModel.documentData !is MrzDataModel) {
            throw IllegalArgumentException("documentData needs to be instance of MrzDataModel")
        }
        return NfcScanPart(controller, credential, scanPartModel, scanPartInterface, nfcController)
    }

    override fun isUsable(controller: Controller, scanPartModel: ScanPartModel): Boolean {
        // Any other model, or one whose document data is not MrzDataModel, yields false without
        // touching the controller.
        if (scanPartModel is PhysicalIdScanPartModel && scanPartModel.documentData != null && scanPartModel.documentData is MrzDataModel) {
            if (!nfcController.hasNfcFeature(controller.context)) {
                return false
            }
            // Side effect: the selection's country ISO code is written into the document data.
            // This happens even when the method later returns false.
            if (scanPartModel.documentData?.issuingCountry == null) {
                scanPartModel.documentData?.issuingCountry =
                    scanPartModel.selectionModel.country.isoCode
            }
            val issuingCountry = scanPartModel.documentData?.issuingCountry
            // Short-circuit order means the data-manager lookup runs only when the variant part
            // has nfc set and the issuing country is non-null.
            return scanPartModel.selectionModel.variant.getPart(scanPartModel.credentialPart).nfc
                    && issuingCountry != null
                    && controller.dataManager
                        .get(b::class.java)
                        .a(issuingCountry)
        }
        return false
    }

    override fun preload(controller: Controller) {
        // On devices without the NFC feature preload does nothing.
        if (nfcController.hasNfcFeature(controller.context)) {
            a(controller).a()
        }
    }

    /**
     * After stop the controller holds no activity, so reading needs another start call.
     */
    override fun unload() {
        // cleanup NfcAdapter
        nfcController.stop()
    }
}
