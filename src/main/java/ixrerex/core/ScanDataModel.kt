package ixrerex.core

import com.ixrerex.core.model.StaticModel

/**
 * The credentials offered in the session.
 */
class ScanDataModel(val credentials: List<Credential> = emptyList()) : StaticModel
