package com.jallelor.sdk.crypto

import android.util.Base64

/** The public half of the device's key, X.509-encoded. */
class PublicKey(val encoded: ByteArray) {
    /**
     * NO_WRAP keeps the result on one line with no line breaks.
     */
    fun toBase64(): String = Base64.encodeToString(encoded, Base64.NO_WRAP)
}
