package com.ixrerex.sdk.enums

/**
 * The part of a credential that a scan part captures.
 */
enum class IxrerexCredentialPart {
    /**
     * Keys of a document variant's per-part settings.
     */
    FRONT,
    FACE
}
