/*
 * Hashes a byte array with SHA-256, giving 32 bytes.
 */
package com.jallelor.sdk.utils

import java.security.MessageDigest

internal object CryptoUtil {
    fun sha256Hash(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}
