package ixrerex.core

import com.ixrerex.core.Controller
import com.ixrerex.core.credentials.RequiredPart
import com.ixrerex.sdk.credentials.IxrerexCredential
import com.ixrerex.sdk.credentials.IxrerexCredentialCategory

/**
 * A credential offered in the session, with what it can be used for and the parts it needs.
 */
abstract class Credential(
    id: String,
    category: IxrerexCredentialCategory,
    val capabilities: List<Capability>,
    val requiredParts: List<RequiredPart>
) : IxrerexCredential(id, category) {

    /**
     * Whether the credential can be captured in this session on this device.
     */
    abstract fun isAvailable(controller: Controller): Boolean
}
