/*
 * Builds the claim request sent once the session is connected. The session parameters as JSON are
 * extended with orientation, camera and device profile and turned into text. That text is signed
 * through the session handle and packed with the handle's public key and key type.
 */
package com.jallelor.sdk.state

import android.content.Context
import android.util.Base64
import com.jallelor.sdk.capture.CaptureData
import com.jallelor.sdk.contract.SessionHandle
import com.jallelor.sdk.core.InternalOptions
import com.jallelor.sdk.device.DeviceProfile
import com.jallelor.sdk.errors.JsonProtoConverter
import com.jallelor.sdk.request.RequestBuilder
import org.json.JSONObject

/**
 * The claim request: its parameters as JSON text, signed with the device's key so that the
 * server can tie the session's frames to this device.
 */
internal class SignedRequestBuilder(
    private val context: Context,
    private val token: String,
    private val options: SdkConfig,
    private val deviceProfile: DeviceProfile,
    private val handle: SessionHandle,
    private val internalOptions: InternalOptions,
) : RequestBuilder {
    override fun buildClaim(): CaptureData {
        val payload = JsonProtoConverter.createParamsJson(context, token, internalOptions)
            .put("orientation", options.uiOptions.orientation.name)
            .put("camera", options.faceDetector.camera.name)
            .put("device", deviceProfile.toString())
            .toString()
        // The bytes signed are those of the very string put under payload below, so the two must
        // stay the same text.
        val signature = handle.sign(payload.toByteArray())
        return CaptureData(handle.publicKey.toBase64(), handle.keyType.name, Base64.encodeToString(signature, Base64.NO_WRAP), JSONObject().put("payload", payload))
    }
}
