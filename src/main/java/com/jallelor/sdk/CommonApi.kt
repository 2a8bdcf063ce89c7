package com.jallelor.sdk

import com.jallelor.sdk.crypto.PublicKey

interface CommonApi {
    /** A key pair kept on the device; the private half only signs. */
    interface KeyPair {
        val publicKey: PublicKey
        /**
         * Signs with the private half, which the interface never exposes.
         */
        fun sign(data: ByteArray): ByteArray
    }
}
