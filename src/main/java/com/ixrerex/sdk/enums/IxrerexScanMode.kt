package com.ixrerex.sdk.enums

/**
 * How a scan part captures its data, which tells the app what screen to show for it.
 */
enum class IxrerexScanMode {
    /**
     * NfcScanPart reports NFC.
     */
    NFC,
    WEB
}
