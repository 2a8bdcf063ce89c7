/*
 * Encrypts 20,000 bytes with the platform's AES-GCM cipher and a 128-bit tag. It then checks that
 * AESGCMInputStream gives the plaintext back, both whole and after a skip, and throws IOException
 * once a ciphertext byte is changed.
 */
package com.ixrerex.ale.swig

import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AESGCMInputStreamTest {
    @Test
    fun decryptsAndRefusesATamperedStream() {
        val key = ByteArray(16) { 5 }
        val iv = ByteArray(12) { 9 }
        // Larger than one read, so later reads write at an offset.
        val plain = ByteArray(20_000) { (it * 7).toByte() }
        val sealed = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }
            .doFinal(plain)
        // Each case opens a fresh stream, since each one decrypts from the first byte.
        assertArrayEquals(plain, AESGCMInputStream(sealed.inputStream(), key, iv).readAllBytes())
        // Skipped bytes still go through the cipher, so what follows decrypts right.
        val skipping = AESGCMInputStream(sealed.inputStream(), key, iv)
        assertEquals(1000L, skipping.skip(1000))
        assertArrayEquals(plain.copyOfRange(1000, plain.size), skipping.readAllBytes())
        // Byte 500 lies in the ciphertext, before the 16-byte tag that ends sealed, so the tag
        // check must fail.
        sealed[500] = (sealed[500] + 1).toByte()
        assertThrows(IOException::class.java) { AESGCMInputStream(sealed.inputStream(), key, iv).readBytes() }
    }
}
