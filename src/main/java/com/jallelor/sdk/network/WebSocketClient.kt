/*
 * Wraps one OkHttp web socket. connect must run before send or close, because both use the
 * lateinit socket and would otherwise throw.
 */
package com.jallelor.sdk.network

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

class WebSocketClient(private val okHttpClient: OkHttpClient, private val httpRequest: Request) {

    private lateinit var webSocket: WebSocket

    fun connect(listener: WebSocketListener) {
        webSocket = okHttpClient.newWebSocket(httpRequest, listener)
    }

    fun close(reason: String?) {
        webSocket.close(NORMAL_CODE, reason)

        // This shuts down the shared client's dispatcher threads, so the client is unusable for
        // further calls.
        okHttpClient.dispatcher.executorService.shutdown()
    }

    fun send(bytes: ByteArray) {
        webSocket.send(bytes.toByteString())
    }

    private companion object {
        private const val NORMAL_CODE = 1000
    }
}
