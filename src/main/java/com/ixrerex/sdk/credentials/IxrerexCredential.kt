package com.ixrerex.sdk.credentials

/**
 * A credential the SDK can verify, known by its [id] and [category].
 */
open class IxrerexCredential(
    val id: String,
    val category: IxrerexCredentialCategory
) {
    /**
     * simpleName names the subclass, for example IxrerexIDCredential(id=…, category=ID).
     */
    override fun toString(): String = "${javaClass.simpleName}(id=$id, category=$category)"
}
