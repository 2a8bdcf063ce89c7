package com.ixrerex.sdk.credentials

/**
 * A credential for an identity document, physical or digital.
 */
class IxrerexIDCredential(id: String) : IxrerexCredential(id, IxrerexCredentialCategory.ID)
