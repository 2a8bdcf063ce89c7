/*
 * Keeps one EC key pair per process and signs data with its private half. getInstance builds the
 * single instance on first use. loadOrCreate either rebuilds the pair from two Base64 strings in
 * the private preferences, or generates a secp256r1 pair and stores both halves. The public half
 * is exposed as a PublicKey built from its encoded bytes. signData signs with the signature
 * algorithm named by KeyType.EC.
 */
package com.jallelor.sdk.crypto

import android.content.Context
import android.util.Base64
import com.jallelor.sdk.errors.KeyStoreManagerException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * Keeps one EC key pair for the device in the app's private preferences and signs with it. It is
 * the store that works where the platform key store does not.
 */
internal class LegacyKeyStoreManager private constructor(private val keyPair: KeyPair) {
    val publicKey: PublicKey = PublicKey(keyPair.public.encoded)

    /**
     * Gets a fresh Signature on every call, so concurrent calls share no signing state.
     */
    fun signData(data: ByteArray): ByteArray =
        Signature.getInstance(KeyType.EC.signatureAlgorithm).run {
            initSign(keyPair.private)
            update(data)
            sign()
        }

    companion object {
        private const val PREFS = "com.jallelor.sdk.keys"
        /**
         * Volatile so that the unlocked read in getInstance sees an instance that another thread
         * has fully published.
         */
        @Volatile private var instance: LegacyKeyStoreManager? = null

        @Throws(KeyStoreManagerException::class)
        fun getInstance(context: Context): LegacyKeyStoreManager = instance ?: synchronized(this) {
            // The second null check under the lock keeps two threads that both saw null from
            // building two pairs. Only the first caller's context is used. A throw leaves instance
            // null, so the next call tries again.
            instance ?: LegacyKeyStoreManager(loadOrCreate(context)).also { instance = it }
        }

        /**
         * Matches the public key's algorithm name against the KeyType entry names, and gives null
         * when no entry has that name.
         */
        fun getKeyType(manager: LegacyKeyStoreManager): KeyType? =
            KeyType.entries.firstOrNull { it.name == manager.keyPair.public.algorithm }

        private fun loadOrCreate(context: Context): KeyPair = try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val pub = prefs.getString("public", null)
            val priv = prefs.getString("private", null)
            val factory = KeyFactory.getInstance("EC")
            // The stored pair is used only when both strings are present. If either one is
            // missing, a new pair replaces both.
            if (pub != null && priv != null) {
                KeyPair(
                    factory.generatePublic(X509EncodedKeySpec(Base64.decode(pub, Base64.NO_WRAP))),
                    factory.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(priv, Base64.NO_WRAP))),
                )
            } else {
                KeyPairGenerator.getInstance("EC").run {
                    initialize(ECGenParameterSpec("secp256r1"))
                    generateKeyPair()
                }.also {
                    // apply() writes in the background, so the new pair is returned before the
                    // write is on disk.
                    prefs.edit()
                        .putString("public", Base64.encodeToString(it.public.encoded, Base64.NO_WRAP))
                        .putString("private", Base64.encodeToString(it.private.encoded, Base64.NO_WRAP))
                        .apply()
                }
            }
        } catch (e: Exception) {
            // Any failure, such as an unknown algorithm, bad Base64 or a malformed key spec,
            // surfaces as one KeyStoreManagerException. Stored strings that cannot be read are not
            // replaced.
            throw KeyStoreManagerException("Key pair unavailable", e)
        }
    }
}
