/*
 * Holds the envelope type strings for both directions. tagFor picks the outgoing type for a
 * packet, and PacketParser.decode matches incoming types against ACK, PROGRESS, RESULT and ERROR.
 */
package com.jallelor.sdk.serialization

import com.jallelor.sdk.messages.Packet

/** The wire type of each packet, also the tag that a timeout reports. */
internal class ConstantProvider {
    /**
     * A TokenPacket with a null token goes out as an abort, not as a token.
     */
    fun tagFor(packet: Packet): String = when (packet) {
        is Packet.TokenPacket -> if (packet.token == null) ABORT else TOKEN
        is Packet.CapturePacket -> CLAIM
        is Packet.FramePacket -> FRAME
        is Packet.LuxPacket -> LUX
        is Packet.TimedPacket -> TIMED
        is Packet.TelemetryPacket -> TELEMETRY
    }

    companion object {
        const val TOKEN = "token"
        const val ABORT = "abort"
        const val CLAIM = "claim"
        const val FRAME = "frame"
        const val LUX = "lux"
        const val TIMED = "timed"
        const val TELEMETRY = "telemetry"
        const val ACK = "ack"
        const val PROGRESS = "progress"
        const val RESULT = "result"
        const val ERROR = "error"
    }
}
