package com.jallelor.sdk.serialization

import com.jallelor.sdk.messages.Packet

/** Turns a packet into the text of its wire field, or null for a packet it does not serve. */
internal interface PacketSerializer {
    /**
     * Null means this serializer does not handle the packet, so callers must check for it.
     */
    fun serialize(packet: Packet): String?
}
