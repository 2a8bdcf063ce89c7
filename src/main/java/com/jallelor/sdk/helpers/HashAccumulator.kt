package com.jallelor.sdk.helpers

import com.jallelor.sdk.core.FrameEncryptor
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.crypto.CipherKeyBuilder
import com.jallelor.sdk.errors.CryptoException
import com.jallelor.sdk.utils.CryptoUtil
import java.nio.charset.StandardCharsets

/**
 * Accumulates SHA-256 digests of every data block it is given and, on request, seals a
 * block with a cipher key derived from the token and those digests.
 */
internal class HashAccumulator {

    private var timestamp: Long = 0L

    private val digests: MutableList<ByteArray> = mutableListOf()

    @Suppress("unused")
    fun getTimestamp(): Long = timestamp

    fun setTimestamp(timestamp: Long) {
        this.timestamp = timestamp
    }

    /**
     * Appends `sha256(data)` to `digests`. If [wantTimeSignature] is set, a cipher key is
     * derived from [token] and all digests so far and the sealed [data] is returned;
     * otherwise [data] is returned unchanged.
     */
    @Throws(CryptoException::class, JalleLorException::class)
    fun sealData(data: ByteArray, wantTimeSignature: Boolean, token: String): ByteArray {
        // Every call adds a digest, even when nothing is sealed, so the key for a later sealed
        // block depends on all earlier blocks and on their order. Skipping or reordering calls
        // changes that key.
        digests.add(sha256(data))
        if (wantTimeSignature) {
            val transformation = token.toByteArray(StandardCharsets.UTF_8)
            val cipherKeyParts = CipherKeyBuilder.build(transformation, digests)
            // The time signature is the SHA-256 of the key parts built from the token bytes and
            // all digests so far, so it is always 32 bytes long.
            val timeSignature = sha256(cipherKeyParts)
            return FrameEncryptor.encrypt(data, timeSignature, token)
        }
        return data
    }

    @Throws(CryptoException::class)
    private fun sha256(bytes: ByteArray): ByteArray =
        try {
            CryptoUtil.sha256Hash(bytes)
        } catch (e: Exception) {
            throw CryptoException(e)
        }
}
