/*
 * Turns outgoing Packets into serialized Envelope protobufs and incoming Envelope bytes into
 * Outcomes. encode sets the type from ConstantProvider and the caller's sequence number, then
 * fills params, data or code depending on the kind of packet. decode maps the envelope type to an
 * Outcome and returns EmptyOutcome for any other type. Every params Struct is built from or read
 * into JSON through JsonProtoConverter.
 */
package com.jallelor.sdk.serialization

import com.google.protobuf.ByteString
import com.google.protobuf.Value
import com.jallelor.sdk.errors.JsonProtoConverter
import com.jallelor.sdk.messages.Outcome
import com.jallelor.sdk.messages.Packet
import com.jallelor.sdk.messages.Payload
import com.jallelor.sdk.network.model.proto.AckMessageOuterClass.Envelope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Packets to wire envelopes and server envelopes to outcomes.
 */
internal class PacketParser(private val constants: ConstantProvider) {
    private val abortSerializer = AbortPacketSerializer()

    fun encode(packet: Packet, sequence: Int): ByteArray {
        val envelope = Envelope.newBuilder().setType(constants.tagFor(packet)).setSequence(sequence)
        // A token packet puts its token in params. An abort instead puts the serializer's text,
        // parsed as an Int, into code, so encode throws if that text is null or not numeric.
        when (packet) {
            is Packet.TokenPacket -> packet.token?.let { envelope.setParams(struct(JSONObject().put("token", it))) }
                ?: envelope.setCode(abortSerializer.serialize(packet)!!.toInt())
            is Packet.CapturePacket -> envelope.setParams(struct(JSONObject(packet.paramsJSON.toString()).apply {
                // The claim params start as a parsed copy of paramsJSON's text, and these key
                // fields then overwrite any keys of the same name.
                put("publicKey", packet.data.publicKey)
                put("keyType", packet.data.keyType)
                put("signature", packet.data.signature)
            }))
            is Packet.FramePacket -> with(packet) {
                // The frame bytes go into data unchanged, and the metadata goes into params. The
                // optional fields are left out when they are null.
                envelope.setData(ByteString.copyFrom(data)).setParams(struct(JSONObject().apply {
                    put("token", token)
                    put("index", index)
                    put("camera", cameraLensFacing.name)
                    put("orientation", orientation)
                    put("encoder", encoderType.name)
                    put("quality", quality)
                    put("mirrored", mirrored)
                    put("frameType", frameType.name)
                    timestamp?.let { put("timestamp", it) }
                    label?.let { put("label", it) }
                    region?.let { put("region", JsonProtoConverter.rectToJsonArray(it)) }
                    results?.let { samples -> put("sensors", JSONArray(samples.map { it.toString() })) }
                }))
            }
            is Packet.LuxPacket -> envelope.setParams(struct(JsonProtoConverter.luxDataToJson(packet.luxData)))
            is Packet.TimedPacket -> envelope.setParams(struct(JSONObject().put("timestamp", packet.timestamp).put("frameCount", packet.frameCount)))
            is Packet.TelemetryPacket -> envelope.setParams(struct(packet.telemetryData.toJsonObject()))
        }
        return envelope.build().toByteArray()
    }

    fun decode(data: ByteArray): Outcome {
        val envelope = Envelope.parseFrom(data)
        val params = JsonProtoConverter.structToJson(envelope.params)
        return when (envelope.type) {
            // The Outcome gets the envelope's own sequence, the acknowledged payload and the
            // sequence being acknowledged.
            ConstantProvider.ACK -> Outcome.PayloadOutcome(envelope.sequence, payloadOf(envelope.ack.payload), envelope.ack.sequence)
            ConstantProvider.PROGRESS -> Outcome.CodeOutcome(envelope.code)
            // If success is missing it reads as false, and missing feedback reads as an empty
            // string.
            ConstantProvider.RESULT -> Outcome.FeedbackOutcome(envelope.code, params.optBoolean("success"), params.optString("feedback"))
            // The reason text is used first; without it the numeric code becomes the reason, so
            // code 7 gives "7".
            ConstantProvider.ERROR -> Outcome.InternalCodeOutcome(params.optString("reason", envelope.code.toString()))
            else -> Outcome.EmptyOutcome
        }
    }

    private fun struct(json: JSONObject) = JsonProtoConverter.jsonToStruct(json.toString())

    /**
     * Only struct, bool, number and string values are kept; every other kind becomes EmptyPayload.
     */
    private fun payloadOf(value: Value): Payload = when (value.kindCase) {
        Value.KindCase.STRUCT_VALUE -> Payload.JsonPayload(JsonProtoConverter.structToJson(value.structValue))
        Value.KindCase.BOOL_VALUE -> Payload.BooleanPayload(value.boolValue)
        Value.KindCase.NUMBER_VALUE -> Payload.DoublePayload(value.numberValue)
        Value.KindCase.STRING_VALUE -> Payload.StringPayload(value.stringValue)
        else -> Payload.EmptyPayload
    }
}
