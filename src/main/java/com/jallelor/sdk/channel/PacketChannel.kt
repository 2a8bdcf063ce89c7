package com.jallelor.sdk.channel

import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.helpers.HashAccumulator
import com.jallelor.sdk.helpers.MessageDispatcher
import com.jallelor.sdk.helpers.TimeoutScheduler
import com.jallelor.sdk.messages.Outcome.PayloadOutcome
import com.jallelor.sdk.messages.Packet
import com.jallelor.sdk.security.EncryptionException
import com.jallelor.sdk.serialization.ConstantProvider
import com.jallelor.sdk.serialization.PacketParser
import com.jallelor.sdk.state.SdkConfig.NetworkOptions
import com.jallelor.sdk.transport.PacketTransport

/**
 * The [PacketChannel] represents an abstraction of a mechanism for delivering
 * packets across a network.
 *
 * Here we hope to encapsulate all of the specifics of dealing with packet
 * numbers, dispatching packets to multiple handlers, packet accounting, and so
 * forth.
 */
internal class PacketChannel(

    options: NetworkOptions,

    private val retryLimit: Int,

    private val timeoutAction: (lastTag: String?) -> Unit,

    private val packetParser: PacketParser,

    private val constProvider: ConstantProvider,

    private val packetHandler: MessageDispatcher

) {
    private val elapsedTimer = HashAccumulator()

    private val counters = SessionCounters()

    /**
     * Callbacks are keyed by the sequence number given to the packet on send and removed when the
     * matching response arrives.
     */
    private val pendingCallbacks: MutableMap<Int, (PayloadOutcome) -> Unit> = hashMapOf()

    /**
     * The option is in seconds and the scheduler takes milliseconds, so 30 seconds becomes 30000.
     */
    private val timer = TimeoutScheduler(options.timeoutSeconds * 1000)

    private var lastTag: String? = null

    /**
     * Monitors incoming requests to and handles responses to those requests.
     */
    init {

        // Registering in init means responses are routed here as soon as the channel exists; the
        // cast relies on the dispatcher picking handlers by payload class.
        @Suppress("UNCHECKED_CAST")
        packetHandler.getHandlers()[PayloadOutcome::class] = {
            this@PacketChannel.handleResponse(it as PayloadOutcome)
        }

    }

    /**
     * Advances the request counter.
     */
    fun advanceCounter() {
        counters.nextRequestId()
    }

    /**
     * Advances the response counter.
     */
    fun resetCounters() {
        counters.nextResponseId()
    }

    /**
     * Exposes the packet counter value.
     *
     * @return the counter's current value.
     */
    fun getCounterValue() = counters.responseCount

    /**
     * Schedules the timeout action, passing it the last tag.
     */
    fun scheduleTimeout() {
        // The action reads lastTag when it fires, not when it is scheduled, so a later send can
        // change the tag it reports.
        timer.schedule { timeoutAction(lastTag) }
    }

    /**
     * Cancels the current timer operation.
     */
    fun cancelTimer() {
        timer.cancel()
    }

    /**
     * Exposes the elapsed time.
     *
     * @return the elapsed time in milliseconds.
     */
    fun getElapsedTime() = elapsedTimer.getTimestamp()

    /**
     * Retrieves the retry limit.
     */
    fun getRetryLimit() = retryLimit

    /**
     * Retrieves the request count relative to the last counter value, scaled
     * by one half.
     *
     * @return the scaled ratio.
     */
    fun getSuccessRatio() = counters.requestCount.toDouble() / counters.lastId * 0.5

    /**
     * Adds to the elapsed time.
     *
     * @param newTime the elapsed time in milliseconds.
     */
    fun addElapsedTime(newTime: Long) {
        elapsedTimer.setTimestamp(elapsedTimer.getTimestamp() + newTime)
    }

    /**
     * Sets the counter value.
     *
     * @param value the last counter value.
     */
    fun setCounterValue(value: Int) {
        counters.lastId = value
    }

    /**
     * Encrypts a packet.
     *
     * @param data    the data to encrypt.
     * @param encrypt the cipher state.
     * @param token   the token.
     */
    @Throws(JalleLorException::class, EncryptionException::class)
    fun encryptPacket(data: ByteArray, encrypt: Boolean, token: String): ByteArray {
        return elapsedTimer.sealData(data, encrypt, token)
    }

    /**
     * Registers a packet callback.
     *
     * @param sequence the request index.
     * @param handler  the callback handler.
     */
    private fun registerCallback(sequence: Int, handler: (PayloadOutcome) -> Unit) {
        pendingCallbacks[sequence] = handler
        // Each registration reschedules the single shared timeout, so it measures from the most
        // recent outstanding request.
        scheduleTimeout()
    }

    /**
     * Sends a packet to the given [PacketTransport]. When a [handler] is given,
     * it is registered and a timeout is scheduled before sending.
     *
     * @param packet        the packet to send.
     * @param transport     the target transport.
     * @param handler       the callback [handler].
     * @param errorCallback the error handler.
     */
    fun sendPacket(
        packet: Packet,
        transport: PacketTransport,
        handler: ((PayloadOutcome) -> Unit)?,
        errorCallback: (Exception) -> Unit
    ) {
        // The first packet gets sequence 1, since incrementAndGet returns the value after
        // incrementing.
        val seq = counters.idGenerator.incrementAndGet()

        // Only packets that expect a reply are tracked and timed; fire-and-forget packets leave
        // lastTag and the timer untouched.
        handler?.let {
            registerCallback(seq, it)
            setLastTag(constProvider.tagFor(packet))
        }

        // The callback is registered before sending so a reply that arrives quickly still finds
        // its handler. If sending fails, the callback and timeout stay registered.
        try {
            // Encoding and transport errors both go to errorCallback instead of propagating.
            transport.send(packetParser.encode(packet, seq))
        } catch (err: Exception) {
            errorCallback(err)
        }
    }

    /**
     * Receives a response packet.
     *
     * @param data          the data for the given packet.
     * @param errorCallback the error handler.
     */
    fun receivePacket(data: ByteArray, errorCallback: (Exception) -> Unit) {
        try {
            packetHandler.dispatch(packetParser.decode(data))
        } catch (e: Exception) {
            errorCallback(e)
        }
    }

    /**
     * Handles a payload response by dispatching callbacks.
     *
     * @param payload the remote payload.
     */
    private fun handleResponse(payload: PayloadOutcome) {
        // A response with an unknown or already handled sequence finds no callback and is ignored,
        // but it still adjusts the timer below.
        val callback = pendingCallbacks[payload.sequence]

        pendingCallbacks.remove(payload.sequence)

        // The timer runs only while some callback is still pending; otherwise it is restarted for
        // the remaining requests.
        if (pendingCallbacks.isEmpty()) {
            cancelTimer()
        } else {
            scheduleTimeout()
        }

        // The callback runs after the timer update, so a callback that sends a new packet can
        // schedule its own timeout without it being cancelled here.
        callback?.invoke(payload)
    }

    /**
     * Sets the ratio for this channel.
     *
     * @param progress the percentage value.
     */
    fun setRatio(progress: Int) {
        // Percentages map to 0.0-1.0 for 0-100, for example 45 becomes 0.45; values outside that
        // range are not clamped.
        counters.ratio = progress.toDouble() / 100
    }

    /**
     * Returns the ratio to the caller.
     *
     * @return the ratio.
     */
    fun getRatio() = counters.ratio

    /**
     * Sets the value for [lastTag].
     *
     * @param tag the last tag received.
     */
    private fun setLastTag(tag: String) {
        lastTag = tag
    }

}
