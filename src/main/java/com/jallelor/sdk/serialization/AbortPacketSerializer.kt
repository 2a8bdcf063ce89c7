/*
 * Turns a TokenPacket into the client-abort protocol error number as text, and returns null for
 * any other packet.
 */
package com.jallelor.sdk.serialization

import com.jallelor.sdk.messages.Packet
import com.jallelor.sdk.network.model.proto.ProtoErrorCode

internal class AbortPacketSerializer : PacketSerializer {

    override fun serialize(packet: Packet): String? =
        if (packet is Packet.TokenPacket) ProtoErrorCode.CLIENT_ABORT.number.toString() else null
}
