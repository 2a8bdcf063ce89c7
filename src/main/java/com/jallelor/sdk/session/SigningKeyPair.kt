/*
 * Implements KeyPair by holding a public key and passing each sign call to a supplied function.
 */
package com.jallelor.sdk.session

import com.jallelor.sdk.CommonApi
import com.jallelor.sdk.crypto.PublicKey

internal class SigningKeyPair(override val publicKey: PublicKey, private val signAction: (ByteArray) -> ByteArray) : CommonApi.KeyPair {

    override fun sign(data: ByteArray): ByteArray = signAction(data)

}
