package com.ixrerex.core.models

import com.ixrerex.core.model.StaticModel

/**
 * The session's authorization: the backend [token] and the [sessionKey] that saved images are
 * encrypted with.
 */
class AuthorizationModel(
    var token: String = "",
    var sessionKey: SessionKey? = null
) : StaticModel {

    /**
     * A symmetric key for the session's files.
     */
    class SessionKey(val key: ByteArray)
}
