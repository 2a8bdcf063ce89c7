/*
 * Builds the OkHttp-backed WebSocketClient used for the SDK's socket connection. createClient
 * first picks a base builder, which is pinned when NetworkOptions lists certificate pins and plain
 * otherwise. It then adds the connect timeout and a ping interval, and pairs the built client with
 * a request for the given URL.
 */
package com.jallelor.sdk.errors

import android.content.Context
import com.jallelor.sdk.state.SdkConfig
import com.jallelor.sdk.network.WebSocketClient
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

@Suppress("KDocMissingDocumentation")
internal object HttpClientFactory {

    fun createClient(url: String, context: Context, networkOptions: SdkConfig.NetworkOptions): WebSocketClient {
        val builder = createClientBuilder(context, networkOptions)
        // connectTimeout is read as seconds. The 5-second ping interval makes OkHttp send
        // WebSocket pings and fail the socket if a pong does not come back.
        val okHttpClient: OkHttpClient = builder
            .connectTimeout(networkOptions.connectTimeout, TimeUnit.SECONDS)
            .pingInterval(5, TimeUnit.SECONDS)
            .build()
        return WebSocketClient(okHttpClient, buildRequest(url))
    }

    private fun createClientBuilder(context: Context, networkOptions: SdkConfig.NetworkOptions): OkHttpClient.Builder {
        // An empty pin map leaves the platform's default certificate trust in place.
        return if (networkOptions.certificatePins.isNotEmpty()) {
            enableCertificatePinning(
                context,
                networkOptions
            )
        } else {
            OkHttpClient.Builder()
        }
    }

    /** A builder whose connections only trust the pinned keys of each host in [SdkConfig.NetworkOptions.certificatePins]. */
    private fun enableCertificatePinning(context: Context, networkOptions: SdkConfig.NetworkOptions): OkHttpClient.Builder {
        val pinner = CertificatePinner.Builder().apply {
            // Each host maps to a list of pins that is spread into the vararg, so a host with
            // several pins accepts a chain that matches any one of them.
            networkOptions.certificatePins.forEach { (host, pins) -> add(host, *pins.toTypedArray()) }
        }.build()
        return OkHttpClient.Builder().certificatePinner(pinner)
    }

    private fun buildRequest(url: String): Request {
        return Request.Builder().url(url).build()
    }
}
