// Stand-in for the streaming server (a server that can't be had): a WebSocket server on 127.0.0.1 speaking the library's wire format (src/main/proto).
package stubs

import com.google.protobuf.Value
import com.jallelor.sdk.errors.JsonProtoConverter
import com.jallelor.sdk.network.model.proto.AckMessageOuterClass.AckMessage
import com.jallelor.sdk.network.model.proto.AckMessageOuterClass.Envelope
import com.jallelor.sdk.network.model.proto.ProtoErrorCode
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Issues tokens, checks the token and the claim's signature, answers the claim with the token's
 * assurance type, acknowledges each frame, reports progress for each face frame and, after
 * [frameCount] face frames (or as many as the client announces in its "timed" message), a result:
 * a success when every face frame carried data and the frames were not all the same.
 */
class StreamingServer(
    private val frameCount: Int = 5,
    /** When false the claim is never answered, so the client's timeout ends the session. */
    var answerClaims: Boolean = true,
    /** When true a message of a type that the wire format does not know follows the token's ack. */
    var sendUnknown: Boolean = false,
    /** When true the claim's answer asks the client to seal its frames. */
    var encryptFrames: Boolean = false,
) : AutoCloseable {
    private val server = MockWebServer()
    private val tokens = ConcurrentHashMap<String, String>()
    val received = mutableListOf<String>()
    /** The params of every face frame received, and of the last telemetry message. */
    val faceFrames = mutableListOf<JSONObject>()
    @Volatile var telemetry: JSONObject? = null

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Session())
        }
        server.start()
    }

    val url: String get() = "ws://127.0.0.1:${server.port}/stream"

    fun issueToken(assuranceType: String = "LIVENESS"): String =
        UUID.randomUUID().toString().also { tokens[it] = assuranceType }

    override fun close() = server.shutdown()

    private inner class Session : WebSocketListener() {
        private var token: String? = null
        private val digests = mutableSetOf<Int>()
        private var frames = 0
        private var expected = frameCount

        override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) {
            val message = Envelope.parseFrom(bytes.toByteArray())
            val params = JsonProtoConverter.structToJson(message.params)
            synchronized(received) { received += message.type }
            if (message.type == "frame") webSocket.ack(message.sequence, JSONObject())
            when (message.type) {
                "token" -> if (tokens.containsKey(params.optString("token"))) {
                    token = params.getString("token")
                    webSocket.send(Envelope.newBuilder().setType("ack").setAck(JsonProtoConverter.createAckMessage(System.currentTimeMillis(), message.sequence)).build().toByteArray().toByteString())
                    if (sendUnknown) webSocket.send("bogus", 0, JSONObject())
                } else {
                    webSocket.send("error", ProtoErrorCode.BAD_TOKEN.number, JSONObject().put("reason", "bad_token"))
                    webSocket.close(4001, "bad token")
                }
                "claim" -> if (answerClaims) {
                    if (!signed(params)) {
                        webSocket.send("error", ProtoErrorCode.BAD_REQUEST.number, JSONObject().put("reason", "bad_signature"))
                    } else {
                        webSocket.ack(message.sequence, JSONObject()
                            .put("type", tokens[token])
                            .put("assurance", "standard")
                            .put("encryptFrames", encryptFrames)
                            .put("sessionConfig", JSONObject().put("timeoutSeconds", 10.0).put("samplingInterval", 100).put("frameCount", frameCount)))
                    }
                }
                "timed" -> expected = params.optInt("frameCount", frameCount)
                "telemetry" -> telemetry = params
                "frame" -> if (params.optString("frameType") == "FACE") {
                    frames++
                    synchronized(faceFrames) { faceFrames += params }
                    if (!message.data.isEmpty) digests += message.data.hashCode()
                    webSocket.send("progress", minOf(100, frames * 100 / expected), JSONObject())
                    if (frames == expected) {
                        val success = digests.size > 1
                        webSocket.send("result", if (success) 0 else 1, JSONObject().put("success", success).put("feedback", if (success) "live" else "no_variation"))
                    }
                }
                "abort" -> webSocket.close(1000, "aborted")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}

        /** The claim's payload checked against its signature with the public key that came with it. */
        private fun signed(params: JSONObject): Boolean = try {
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(params.getString("publicKey"))))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(params.getString("payload").toByteArray())
                verify(Base64.getDecoder().decode(params.getString("signature")))
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun WebSocket.ack(sequence: Int, payload: JSONObject) {
        val value = Value.newBuilder().setStructValue(JsonProtoConverter.jsonToStruct(payload.toString())).build()
        send(Envelope.newBuilder().setType("ack").setAck(AckMessage.newBuilder().setSequence(sequence).setPayload(value)).build().toByteArray().toByteString())
    }

    private fun WebSocket.send(type: String, code: Int, params: JSONObject) {
        send(Envelope.newBuilder().setType(type).setCode(code).setParams(JsonProtoConverter.jsonToStruct(params.toString())).build().toByteArray().toByteString())
    }

}
