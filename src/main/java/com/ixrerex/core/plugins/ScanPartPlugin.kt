package com.ixrerex.core.plugins

import com.ixrerex.core.Controller
import com.ixrerex.core.models.ScanPartModel
import com.ixrerex.core.scanpart.ScanPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.interfaces.IxrerexScanPartInterface

/**
 * A plug-in that the core loads to build the scan parts of one kind of capture.
 */
interface ScanPartPlugin {

    val version: String

    /**
     * T lets a plug-in take its own ScanPartModel subclass.
     */
    fun <T : ScanPartModel> getScanPart(
        controller: Controller,
        credential: IxrerexCredential,
        scanPartModel: T,
        scanPartInterface: IxrerexScanPartInterface
    ): ScanPart<*>

    /**
     * Whether this plug-in can capture [scanPartModel] on this device.
     */
    fun isUsable(controller: Controller, scanPartModel: ScanPartModel): Boolean = true

    /**
     * Loads what the plug-in's scan parts need, before any of them starts.
     */
    fun preload(controller: Controller) {}

    /**
     * Does nothing unless the plug-in overrides it.
     */
    fun unload() {}
}
