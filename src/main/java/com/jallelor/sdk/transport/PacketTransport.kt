package com.jallelor.sdk.transport

/**
 * An abstraction of a mechanism for delivering packets across a network.
 */
interface PacketTransport {

    /**
     * Sends a raw packet.
     *
     * @param packet the packet to send, marshalled to a byte array.
     */
    fun send(packet: ByteArray)

    /**
     * Defines the transport callbacks.
     */
    interface Callbacks {

        /**
         * Connection established.
         */
        fun onConnected()

        /**
         * Reports a [status] together with a [code].
         */
        fun onStatus(status: String?, code: Int)

        /**
         * Reports an error with the given [reason].
         */
        fun onError(reason: String?)

        /**
         * Handles incoming data in the form of a [ByteArray].
         */
        fun onMessage(data: ByteArray?)

        /**
         * Signals that the connection has closed.
         */
        fun onClosed()
    }

}
