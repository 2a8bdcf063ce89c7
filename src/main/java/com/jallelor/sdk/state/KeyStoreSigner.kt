/*
 * Exposes the device key store as a SessionHandle. The key store manager is obtained when the
 * object is constructed, and the key type and public key are read from it once at that time.
 * Signing is passed straight to the manager on every call.
 */
package com.jallelor.sdk.state

import android.content.Context
import com.jallelor.sdk.contract.SessionHandle
import com.jallelor.sdk.crypto.KeyType
import com.jallelor.sdk.crypto.LegacyKeyStoreManager
import com.jallelor.sdk.crypto.PublicKey
import com.jallelor.sdk.errors.KeyStoreManagerException
import com.jallelor.sdk.extensions.logTag
import com.jallelor.sdk.logging.IPLog
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class KeyStoreSigner(
    val context: Context,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : BaseCoroutineScope(defaultDispatcher), SessionHandle {

    /**
     * A KeyStoreManagerException is logged and then rethrown, so construction fails and no signer
     * can exist without a manager.
     */
    private val legacyKeyStoreManager: LegacyKeyStoreManager = try {
        LegacyKeyStoreManager.getInstance(context)
    } catch (e: KeyStoreManagerException) {
        e.printStackTrace()
        IPLog.w(logTag(), "Key Store Manager unavailable: ${e.localizedMessage}")
        throw e
    }

    // Falls back to UNSUPPORTED when the key store reports no key type
    override val keyType: KeyType = LegacyKeyStoreManager.getKeyType(legacyKeyStoreManager) ?: KeyType.UNSUPPORTED
    /**
     * Captured once at construction, so a later change of key in the store does not update this
     * value.
     */
    override val publicKey: PublicKey = legacyKeyStoreManager.publicKey

    override fun sign(data: ByteArray): ByteArray = legacyKeyStoreManager.signData(data)

}
