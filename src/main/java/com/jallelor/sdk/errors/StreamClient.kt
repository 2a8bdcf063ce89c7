/*
 * Runs one WebSocket session over a PacketChannel. init registers handlers for three server
 * outcome types and then connects. When the socket opens, the token packet is sent; only its
 * success reply reports onConnected. claim sends the capture request and stores the parsed
 * ClaimResponse, whose encryptFrames flag later decides whether sendFrame encrypts. The
 * SocketListener inner class forwards the OkHttp callbacks into the PacketTransport.Callbacks
 * methods. The finished flag, set by the server's feedback or by stop, silences later error and
 * disconnect reports.
 */
package com.jallelor.sdk.errors

import android.content.Context
import android.graphics.RectF
import com.jallelor.sdk.cameray.CameraDevice
import com.jallelor.sdk.capture.CaptureData
import com.jallelor.sdk.channel.PacketChannel
import com.jallelor.sdk.claim.AssuranceType
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.core.FrameType
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.core.exception.NetworkException
import com.jallelor.sdk.encoder.EncoderType
import com.jallelor.sdk.helpers.FrameState
import com.jallelor.sdk.helpers.MessageDispatcher
import com.jallelor.sdk.helpers.UtcClock
import com.jallelor.sdk.logging.IPLog
import com.jallelor.sdk.lux.LuxData
import com.jallelor.sdk.messages.Outcome
import com.jallelor.sdk.messages.Packet
import com.jallelor.sdk.messages.Payload
import com.jallelor.sdk.network.model.proto.ProtoErrorCode
import com.jallelor.sdk.result.ProcessResult
import com.jallelor.sdk.serialization.ConstantProvider
import com.jallelor.sdk.serialization.PacketParser
import com.jallelor.sdk.session.FpsMonitor
import com.jallelor.sdk.state.SdkConfig
import com.jallelor.sdk.state.SensorSample
import com.jallelor.sdk.transport.PacketTransport
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * One WebSocket session with the streaming server: the token, the claim, the frames, and what the
 * server sends back, reported to [listener]. It connects when it is created.
 */
internal class StreamClient(
    context: Context,
    url: String,
    private val token: String,
    networkOptions: SdkConfig.NetworkOptions,
    private val listener: StreamClientListener,
) : PacketTransport, PacketTransport.Callbacks {
    interface StreamClientListener {
        fun onClaimResponse(claimResponse: ClaimResponse)
        fun onDisconnected()
        fun onConnected()
        fun onConnecting()
        fun onError(e: JalleLorException)
        fun onProgress(progress: Double)
        fun onResult(result: ProcessResult)
        fun onComplete()
    }

    private val constants = ConstantProvider()
    private val dispatcher = MessageDispatcher(hashMapOf())
    /**
     * The channel gets onTimeout, the retry limit and the dispatcher. The dispatcher's handler map
     * is still empty here and is filled in init.
     */
    private val channel = PacketChannel(networkOptions, RETRY_LIMIT, ::onTimeout, PacketParser(constants), constants, dispatcher)
    private val socket = HttpClientFactory.createClient(url, context, networkOptions)
    private val frameState = FrameState()
    private var claim: ClaimResponse? = null
    /**
     * The fallback quality for frames whose own quality is 0 or below.
     */
    private var quality = 0
    /**
     * Sent as a frame's text whenever the caller's text is empty.
     */
    private var mode: String? = null
    /**
     * Once true, onError, onClosed and onTimeout no longer notify the listener.
     */
    @Volatile private var finished = false

    /** The close code of the socket, or -1 while it is open. */
    @Volatile private var closeCode: Int = -1

    init {
        // Progress codes are percentages, so a code of 75 is reported as 0.75.
        dispatcher.getHandlers()[Outcome.CodeOutcome::class] = { listener.onProgress((it as Outcome.CodeOutcome).code / 100.0) }
        // finished is set before the listener calls, so the close that usually follows the result
        // raises no onDisconnected.
        dispatcher.getHandlers()[Outcome.FeedbackOutcome::class] = {
            val feedback = it as Outcome.FeedbackOutcome
            finished = true
            listener.onResult(ProcessResult(feedback.flag, feedback.code.toString(), feedback.userFeedbackCode))
            listener.onComplete()
        }
        // The server's internal code becomes the message of a NetworkException numbered as
        // BAD_REQUEST.
        dispatcher.getHandlers()[Outcome.InternalCodeOutcome::class] = {
            listener.onError(NetworkException(ProtoErrorCode.BAD_REQUEST.number, (it as Outcome.InternalCodeOutcome).internalCode))
        }
        // Handlers are registered and onConnecting is reported before connect, so no message or
        // state change can arrive ahead of them.
        listener.onConnecting()
        socket.connect(SocketListener())
    }

    /**
     * The channel calls this as the transport to put its bytes on the socket.
     */
    override fun send(packet: ByteArray) = socket.send(packet)

    override fun onConnected() {
        // The listener hears onConnected only after the token packet's success callback, not when
        // the socket opens.
        channel.sendPacket(Packet.TokenPacket(token), this, { listener.onConnected() }, ::onSendError)
    }

    override fun onStatus(status: String?, code: Int) {
        // Keeps the server's close code so that later errors report it.
        closeCode = code
        IPLog.i(TAG, "Socket closing: $code $status")
    }

    override fun onError(reason: String?) {
        // Stops the channel's reply timer so that no timeout error follows a socket failure.
        channel.cancelTimer()
        if (!finished) listener.onError(NetworkException(closeCode, "Socket failure: $reason"))
    }

    override fun onMessage(data: ByteArray?) {
        // A null message is ignored.
        data?.let { bytes -> channel.receivePacket(bytes) { onReceiveError(it) } }
    }

    override fun onClosed() {
        channel.cancelTimer()
        if (!finished) listener.onDisconnected()
    }

    /** Sends the claim; the server answers with the capture to run. */
    fun claim(request: CaptureData) {
        channel.sendPacket(Packet.CapturePacket(request, request.params), this, { outcome ->
            val json = (outcome.payload as? Payload.JsonPayload)?.value
            // Any reply that is not a JSON payload counts as a refused claim.
            if (json == null) listener.onError(NetworkException(ProtoErrorCode.BAD_REQUEST.number, "Claim refused"))
            else claimOf(json).also { claim = it }.let(listener::onClaimResponse)
        }, ::onSendError)
    }

    fun reset() {
        channel.resetCounters()
        // Resets the frame index to 0 and keeps the current camera.
        frameState.setState(frameState.getCamera(), 0)
    }

    fun setMode(value: String) {
        mode = value
        logEvent("mode_$value")
    }

    fun setQuality(value: Int) {
        quality = value
    }

    /** The camera in use and the rotation of its frames in degrees. */
    fun sendAction(camera: CameraDevice, rotation: Int) = frameState.setState(camera, rotation)

    @Throws(JalleLorException::class)
    fun sendFrame(
        bytes: ByteArray,
        timestamp: Long,
        sensors: List<SensorSample>?,
        faceRect: RectF?,
        text: String,
        quality: Int,
        brightness: Double?,
        includeSensors: Boolean,
        telemetry: FpsMonitor.TelemetryWrapper?,
    ) {
        val data = try {
            // Encryption happens only when the claim asked for it; with no claim yet, frames go
            // out unencrypted.
            channel.encryptPacket(bytes, claim?.encryptFrames == true, token)
        } catch (e: Exception) {
            // On failure, no packet is sent and the counter is not advanced.
            throw JalleLorException("Frame could not be sealed", e)
        }
        // The counter is advanced first, so the frame carries the advanced value.
        channel.advanceCounter()
        // A quality of 0 or below uses setQuality's value. includeSensors picks both the sensor
        // list and FACE versus SUPPLEMENTARY. An empty text is replaced by mode.
        val packet = Packet.FramePacket(
            token, channel.getCounterValue(), frameState.getCamera() ?: CameraDevice.FRONT, frameState.getIndex(), EncoderType.H264,
            quality.takeIf { it > 0 } ?: this.quality, frameState.getCamera() == CameraDevice.FRONT, sensors.takeIf { includeSensors },
            if (includeSensors) FrameType.FACE else FrameType.SUPPLEMENTARY, faceRect, timestamp, text.ifEmpty { mode }, data,
        )
        channel.sendPacket(packet, this, null, ::onSendError)
        // A lux reading goes out right after its frame, with the same timestamp.
        brightness?.let { channel.sendPacket(Packet.LuxPacket(LuxData(it.toFloat(), timestamp)), this, null, ::onSendError) }
        telemetry?.let { channel.sendPacket(Packet.TelemetryPacket(it), this, null, ::onSendError) }
    }

    fun updateFrameCount(count: Int) {
        channel.sendPacket(Packet.TimedPacket(UtcClock.currentTimeMillis(), count), this, null, ::onSendError)
    }

    fun logEvent(name: String) = IPLog.i(TAG, "Event: $name")

    /** Ends the session: an abort unless the server already gave its result, then the socket closes. */
    fun stop() {
        // finished is set before the abort and the close, so the closing socket does not report
        // onDisconnected. The abort packet's send errors are ignored.
        channel.cancelTimer()
        if (!finished) {
            finished = true
            channel.sendPacket(Packet.TokenPacket(null), this, null) {}
        }
        socket.close("stop")
    }

    private fun onTimeout(lastTag: String?) {
        if (!finished) listener.onError(NetworkException(closeCode, "No answer from the server to $lastTag"))
    }

    private fun onSendError(e: Exception) = listener.onError(NetworkException(closeCode, "Send failed: ${e.message}", e))

    private fun onReceiveError(e: Exception) = listener.onError(NetworkException(closeCode, e.message ?: "Bad message", e))

    /**
     * A missing "type" throws JSONException, and an unknown name throws from valueOf.
     * sessionConfig needs timeoutSeconds and defaults to 100 for samplingInterval and 10 for
     * frameCount.
     */
    private fun claimOf(json: JSONObject) = ClaimResponse(
        type = AssuranceType.valueOf(json.getString("type")),
        assurance = json.optString("assurance"),
        sessionConfig = json.optJSONObject("sessionConfig")?.let {
            ClaimResponse.SessionConfig(it.getDouble("timeoutSeconds"), it.optLong("samplingInterval", 100), it.optInt("frameCount", 10))
        },
        omega = json.optDouble("omega").takeUnless { it.isNaN() },
        isStreaming = json.optBoolean("isStreaming", true),
        encryptFrames = json.optBoolean("encryptFrames"),
    )

    /** Hands the socket's callbacks to the client as [PacketTransport.Callbacks]. */
    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = onConnected()
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = this@StreamClient.onMessage(bytes.toByteArray())
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            onStatus(reason, code)
            // Echoes the server's close code to finish the close handshake; OkHttp then calls
            // onClosed.
            webSocket.close(code, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = this@StreamClient.onClosed()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onError(t.message ?: t.toString())
    }

    private companion object {
        const val TAG = "StreamClient"
        /**
         * Passed to the PacketChannel.
         */
        const val RETRY_LIMIT = 3
    }
}
