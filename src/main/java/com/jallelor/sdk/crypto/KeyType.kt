package com.jallelor.sdk.crypto

/** The algorithm of the device's signing key. */
enum class KeyType(val signatureAlgorithm: String?) {
    EC("SHA256withECDSA"),
    /**
     * signatureAlgorithm is null only for UNSUPPORTED.
     */
    UNSUPPORTED(null),
}
