package com.ixrerex.core.credentials

import com.ixrerex.sdk.enums.IxrerexCredentialPart

/**
 * A part that must be captured for a credential.
 */
data class RequiredPart(val credentialPart: IxrerexCredentialPart)
