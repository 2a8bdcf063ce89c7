package com.ixrerex.core.cdn

import android.content.res.AssetManager

/**
 * An AES-GCM encrypted file of the feature [id] (such as "docfinderModel"): an asset named [name]
 * when [assets] is given, else the file at the path [name]; [key] and [iv] decrypt it.
 */
class CDNEncryptedEntry(
    val id: String,
    val name: String,
    val key: ByteArray,
    val iv: ByteArray,
    val assets: AssetManager? = null
) {
    val isAssetFile: Boolean
        get() = assets != null

    /**
     * Leaves out key and iv, so logging an entry prints no key bytes.
     */
    override fun toString(): String = "$id ($name)"
}
