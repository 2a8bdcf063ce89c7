/*
 * Two contracts: one exposes a key's type and public key, and the other signs bytes.
 */
package com.jallelor.sdk.core

import com.jallelor.sdk.crypto.KeyType
import com.jallelor.sdk.crypto.PublicKey

interface KeyPairProvider {
    val keyType: KeyType
    val publicKey: PublicKey
}

interface DataSigner {
    fun sign(data: ByteArray): ByteArray
}
