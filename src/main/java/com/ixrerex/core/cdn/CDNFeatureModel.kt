package com.ixrerex.core.cdn

import com.ixrerex.core.model.StaticModel
import java.util.concurrent.ConcurrentHashMap

/**
 * The encrypted files of the session's features (models and the like), by feature id.
 */
class CDNFeatureModel(entries: List<CDNEncryptedEntry> = emptyList()) : StaticModel {

    /**
     * associateBy keeps the last entry of a duplicate id; the concurrent map lets clean run
     * alongside lookups.
     */
    private val entries = ConcurrentHashMap(entries.associateBy { it.id })

    fun has(id: String): Boolean = entries.containsKey(id)

    fun get(id: String): CDNEncryptedEntry? = entries[id]

    /**
     * Drops the entry of [id], such as one whose file failed to load, so it is not used again.
     */
    fun clean(id: String) {
        entries.remove(id)
    }
}
