/*
 * Decrypts a wrapped stream as it is read. Each read pulls raw bytes from the input into a reused
 * scratch array and passes them through an AESGCM instance that is set up once at construction.
 * When the input reports end of stream, the first such read returns the cipher's finish output and
 * every later read returns -1.
 */
package com.ixrerex.ale.swig

import java.io.FilterInputStream
import java.io.InputStream

class AESGCMInputStream(private val input: InputStream, key: ByteArray, iv: ByteArray): FilterInputStream(input) {

    private val cipher: AESGCM
    private var finished = false
    /**
     * Scratch array for ciphertext; it grows to the largest length requested and never shrinks.
     */
    private var buffer: ByteArray = ByteArray(0)


    init {
        cipher = AESGCM()
        cipher.setKey(key)
        cipher.setIV(iv)
        cipher.setMode(0)
        cipher.init()
    }


    override fun markSupported(): Boolean {
        return false
    }


    override fun available(): Int {
        return input.available()
    }

    override fun close() {
        input.close()
    }


    override fun read(buffer: ByteArray): Int {
        return read(buffer, 0, buffer.size)
    }

    /**
     * Skipped bytes are read and decrypted, so the cipher stays in step with the input.
     */
    override fun skip(byteCount: Long): Long {
        val scratch = ByteArray(8192)
        var skipped = 0L
        while (skipped < byteCount) {
            val count = read(scratch, 0, minOf(scratch.size.toLong(), byteCount - skipped).toInt())
            if (count == -1) break
            skipped += count
        }
        return skipped
    }


    override fun read(buffer: ByteArray, offset: Int, byteCount: Int): Int {
        val length = byteCount

        if (this.buffer.size < length) {
            this.buffer = ByteArray(length)
        }

        val bytesRead = input.read(this.buffer, 0, length)

        return when {
            // The count returned is whatever update reports, not bytesRead.
            bytesRead != -1 -> cipher.update(this.buffer, bytesRead, buffer, offset)
            !finished -> {
                finished = true
                // This runs only once because the flag is set first, so a repeat read at end of
                // stream falls through to -1.
                cipher.finish(buffer, offset)
            }
            else -> -1
        }
    }

}
