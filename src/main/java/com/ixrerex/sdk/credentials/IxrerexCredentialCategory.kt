package com.ixrerex.sdk.credentials

/**
 * The kind of document or trait a credential verifies.
 */
enum class IxrerexCredentialCategory {
    /**
     * IxrerexIDCredential always uses ID.
     */
    ID,
    FACE
}
