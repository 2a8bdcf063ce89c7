package com.jallelor.sdk.crypto

/**
 * A 4-byte token and two 32-byte digests give 68 bytes; with no digests the token bytes come back
 * unchanged.
 */
internal object CipherKeyBuilder {
    /** The material of a frame key: the token's bytes followed by the digests of the frames so far. */
    fun build(transformation: ByteArray, digests: List<ByteArray>): ByteArray =
        digests.fold(transformation) { acc, digest -> acc + digest }
}
