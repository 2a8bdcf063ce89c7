package com.jallelor.sdk.capture

import org.json.JSONObject

/** A claim request: its parameters, their signature and the public key that checks it. */
class CaptureData(val publicKey: String, val keyType: String, val signature: String, val params: JSONObject)
