package com.ixrerex.core.models

import com.ixrerex.core.model.StaticModel

/**
 * The token of the session's face capture (jalleLor); empty until the backend handed one out.
 */
class JallelorTokenModel(var token: String = "") : StaticModel {
    /**
     * True while the backend has not handed out a token.
     */
    fun isEmpty(): Boolean = token.isEmpty()
}
