/*
 * Connects a StreamClient to two flows: actions from streamerAction become client calls, and
 * client callbacks become FrameEvent values pushed onto streamerEvents. The listener forwards each
 * callback through emitEvent, while two collectors launched in init read the action flow and the
 * frame count flow on this scope's dispatcher, IO by default. lastError is shared state: the
 * action path sets it on a Failure, and the listener's onError reports it in place of the client's
 * own error. Stopping launches client.stop, and uncaught coroutine failures are sent as Error
 * events before the base handling runs.
 */
package com.jallelor.sdk.state

import android.content.Context
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.core.Analytics
import com.jallelor.sdk.core.AnalyticsEvent
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.core.exception.UnexpectedErrorException
import com.jallelor.sdk.crypto.TextConverter
import com.jallelor.sdk.crypto.logi
import com.jallelor.sdk.errors.StreamClient
import com.jallelor.sdk.streaming.FaceEvent
import com.jallelor.sdk.streaming.FrameEvent
import com.jallelor.sdk.streaming.StreamApi
import com.jallelor.sdk.session.FpsMonitor
import com.jallelor.sdk.result.ProcessResult
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull

internal class StreamSession(
    private val context: Context,
    streamingUrl: String,
    token: String,
    networkOptions: SdkConfig.NetworkOptions,
    private val streamerAction: SharedFlow<FaceEvent?>,
    private val streamerEvents: MutableSharedFlow<FrameEvent?>,
    private val frameCount: StateFlow<Int?>,
    private val telemetryManager: FpsMonitor,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseCoroutineScope(defaultDispatcher), StreamApi {
    /**
     * Set only by a FaceEvent.Failure action and never cleared here, so once it is set, every
     * later onError reports it.
     */
    private var lastError: JalleLorException? = null

    /**
     * Each callback maps one to one onto a FrameEvent; none of them calls back into the client.
     */
    private val listener = object : StreamClient.StreamClientListener {
        override fun onClaimResponse(claimResponse: ClaimResponse) {
            emitEvent(FrameEvent.ClaimReceived(claimResponse))
        }

        override fun onDisconnected() {
            emitEvent(FrameEvent.Disconnected)
        }

        override fun onConnected() {
            emitEvent(FrameEvent.Connected)
        }

        override fun onConnecting() {
            emitEvent(FrameEvent.Connecting)
        }

        override fun onError(e: JalleLorException) {
            // Example: after a Failure action carrying error A, a client error B is emitted as
            // Error(A), not Error(B).
            emitEvent(FrameEvent.Error(lastError ?: e))
        }

        override fun onProgress(progress: Double) {
            emitEvent(FrameEvent.Progress(progress))
        }

        override fun onResult(result: ProcessResult) {
            emitEvent(FrameEvent.Result(result))
        }

        override fun onComplete() {
            emitEvent(FrameEvent.Completed)
        }
    }

    /**
     * Declared after listener because property initializers run in order, so the client receives
     * an initialized listener.
     */
    private val client = StreamClient(context, streamingUrl, token, networkOptions, listener)

    init {
        // The collectors start once `client` exists, since an action can arrive while the client is
        // still connecting.
        launch { streamerAction.filterNotNull().collect(ActionCollector(this, this@StreamSession)) }
        // A null count reaches the collector, which skips it, so nothing is sent until a count is
        // known.
        launch { frameCount.collect(FrameCountCollector(this@StreamSession)) }
    }

    private fun emitEvent(event: FrameEvent) {
        // tryEmit never suspends on the flow's dropping buffer, so listener callbacks never wait,
        // and events keep the order in which the client reported them.
        logi { "Streamer Event -> $event" }
        streamerEvents.tryEmit(event)
    }

    override fun doStop() {
        // stop runs in a new coroutine of this scope, so doStop returns without waiting for the
        // client to finish.
        launch { client.stop() }
    }

    override fun handleCoroutineException(
        coroutineContext: CoroutineContext,
        throwable: Throwable
    ) {
        // Sent before the base handler runs so subscribers see the failure; if tryEmit cannot take
        // the event without suspending, it returns false and the event is dropped.
        streamerEvents.tryEmit(FrameEvent.Error(UnexpectedErrorException(context, throwable)))
        super.handleCoroutineException(coroutineContext, throwable)
    }

    /**
     * Keeps the launching scope so logi runs with it as receiver; collect awaits each emit, so
     * actions are handled one at a time in arrival order.
     */
    private class ActionCollector(
        private val scope: CoroutineScope,
        private val session: StreamSession
    ) : FlowCollector<FaceEvent> {
        override suspend fun emit(value: FaceEvent) {
            with(scope) {
                logi { "Streamer Action: $value" }
                when (value) {
                    is FaceEvent.Reset -> session.client.reset()
                    is FaceEvent.Mode -> session.client.setMode(value.value)
                    is FaceEvent.Quality -> session.client.setQuality(value.value)
                    is FaceEvent.Capture -> value.frame.run {
                        // Tracked before the send, so a capture is counted even when sendFrame
                        // throws.
                        Analytics.track(AnalyticsEvent.AND5)
                        try {
                            // Null text is sent as an empty string, and telemetry is built only
                            // when includeSensors is true; otherwise it is null.
                            session.client.sendFrame(
                                bytes,
                                timestamp,
                                sensors,
                                faceRect,
                                text?.let { TextConverter.convert(it) }.orEmpty(),
                                quality,
                                brightness,
                                includeSensors = includeSensors,

                                telemetry = if (includeSensors) session.telemetryManager.buildTelemetry() else null
                            )
                        } catch (e: JalleLorException) {
                            // Only JalleLorException is caught; any other throwable ends this
                            // collecting coroutine and goes to handleCoroutineException.
                            session.emitEvent(FrameEvent.Error(e))
                        }
                    }

                    is FaceEvent.Failure -> {
                        // Only the error's class simple name is logged to the client; the full
                        // error waits for the next onError.
                        session.lastError = value.error
                        session.client.logEvent(value.error.javaClass.simpleName)
                    }

                    is FaceEvent.Cancelled -> session.client.logEvent("user_cancelled")
                    is FaceEvent.Action -> session.client.sendAction(value.first, value.second)
                    is FaceEvent.Status -> session.client.claim(value.snapshot)
                }
            }
        }
    }

    private class FrameCountCollector(private val session: StreamSession) :
        FlowCollector<Int?> {
        override suspend fun emit(value: Int?) {
            // Because StateFlow conflates, the client gets the latest non-null count rather than
            // every change.
            value?.let { session.client.updateFrameCount(it) }
        }
    }
}
