package com.jallelor.sdk.core

import com.jallelor.sdk.core.exception.JalleLorException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals a frame with AES-GCM under a 256-bit key; the output is the 12-byte IV followed by the
 * cipher text, and the token is the additional authenticated data.
 */
internal object FrameEncryptor {
    private val random = SecureRandom()

    @Throws(JalleLorException::class)
    fun encrypt(data: ByteArray, key: ByteArray, token: String): ByteArray = try {
        // A fresh random IV for every frame, because GCM must not reuse an IV under one key.
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // The token is bound as UTF-8 additional data, so the frame opens only with the same
        // token.
        cipher.updateAAD(token.toByteArray())
        // The output is 12 + data.size + 16 bytes; a 1000-byte frame seals to 1028.
        iv + cipher.doFinal(data)
    } catch (e: Exception) {
        throw JalleLorException("Frame could not be sealed", e)
    }
}
