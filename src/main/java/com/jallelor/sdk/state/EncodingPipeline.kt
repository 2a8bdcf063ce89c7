/*
 * Turns frame actions into encoded frames that carry the metadata of the frame they came from.
 * Each frame action first queues its metadata and then, if the current encoder session is running,
 * is passed to that session. Encoder outputs arrive on a callback and go through an unbounded
 * shared flow. They are then matched in FIFO order with the queued metadata and emitted as
 * EncodedFrame events. A new session is built each time camera info, encoder info and preview size
 * are all non-null and any one of them changes, and frame actions wait until the first session has
 * started.
 */
package com.jallelor.sdk.state

import android.content.Context
import android.util.Size
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.codec.EncoderException
import com.jallelor.sdk.codec.EncoderInfo
import com.jallelor.sdk.codec.EncoderOutput
import com.jallelor.sdk.codec.EncoderSession
import com.jallelor.sdk.core.exception.UnexpectedErrorException
import com.jallelor.sdk.crypto.FrameTimer
import com.jallelor.sdk.crypto.SampleStats
import com.jallelor.sdk.crypto.simpleNameOf
import com.jallelor.sdk.events.EncodedFrame
import com.jallelor.sdk.events.EncoderAction
import com.jallelor.sdk.events.EncoderEvent
import com.jallelor.sdk.encoder.FrameData
import com.jallelor.sdk.contract.Encoder
import com.jallelor.sdk.utils.BaseCoroutineScope
import java.io.ByteArrayOutputStream
import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull

internal class EncodingPipeline(
    private val context: Context,
    private val cameraInfo: StateFlow<CameraInfo?>,
    private val cameraPreviewSize: StateFlow<Size?>,
    private val encoderInfo: StateFlow<EncoderInfo?>,
    private val encoderTypeFlow: MutableStateFlow<String?>,
    private val encoderActions: SharedFlow<EncoderAction>,
    private val encoderEvents: MutableSharedFlow<EncoderEvent>,
    private val encoderFrames: MutableSharedFlow<EncodedFrame?>,
    private val encoderAverageTime: MutableStateFlow<SampleStats>,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : BaseCoroutineScope(defaultDispatcher), Encoder {

    /**
     * Holds one entry per frame passed to encodeFrameAsync, even when the session is not running.
     * Each non-header output polls one entry, so outputs are matched to frames only by order.
     */
    private val pendingOutputs: Queue<HeldFrameData> = LinkedBlockingQueue()
    /**
     * The unbounded extra buffer means tryEmit from the encoder callback never fails for lack of
     * buffer space.
     */
    private val encoderOutputs: MutableSharedFlow<EncoderOutput> = MutableSharedFlow(extraBufferCapacity = Int.MAX_VALUE)

    private val frameTimer = FrameTimer(100)

    /**
     * Converts System.nanoTime differences to seconds, so a 25_000_000 ns span becomes 0.025.
     */
    private val nanosPerSecond = 1_000_000_000.toDouble()

    private var session: EncoderSession? = null
    /**
     * The first restartSession completes it. Later complete calls have no effect, so it only holds
     * back frame actions that arrive before the first session exists.
     */
    private val sessionStarted = CompletableDeferred<Unit>()
    private var headerOutput: EncoderOutput? = null
    /**
     * Counts non-supplementary frames handed to encode. It is not reset when the session restarts.
     */
    private var encodedFaceFrames = 0
    /**
     * Counts non-supplementary outputs and is compared with lastFrameIndex to mark the final
     * frame.
     */
    private var frameLimit = 0
    private var lastFrameIndex = 0

    private val encoderCallbacks = object : EncoderSession.Callback {
        override fun onOutput(encoderOutput: EncoderOutput) {
            this.simpleNameOf()
            // Outputs go into the flow's unbounded buffer in the order the encoder hands them over,
            // so the callback thread does not suspend on collectors.
            encoderOutputs.tryEmit(encoderOutput)
        }

        override fun onComplete() {
            this.simpleNameOf()
        }

        // The error is emitted from a new coroutine because emit suspends and this callback
        // cannot.
        override fun onError(exception: Exception) {
            launch {
                encoderEvents.emit(EncoderEvent.ErrorEvent(UnexpectedErrorException(context, exception)))
            }
        }
    }

    init {
        launch {
            encoderActions.collect { action ->

                if (action is EncoderAction.FrameAction) {
                    // Frame actions wait for the first session, so no face frame that the capture
                    // counts is lost while the encoder starts; without encoder info they are dropped.
                    sessionStarted.await()
                    encoderInfo.value?.let { encoderInfo ->
                        session?.let { encoderSession ->
                            encodeFrameAsync(action, encoderInfo, encoderSession)
                        }
                    }
                }
            }
        }

        // combine emits once all three flows have a non-null value, and again whenever any of them
        // changes, so each change rebuilds the session.
        launch {
            cameraInfo.filterNotNull().combine(
                encoderInfo.filterNotNull(),
                transform = { _, _ -> Unit }
            ).combine(
                cameraPreviewSize.filterNotNull(),
                transform = { _, _ -> Unit }
            ).collect {
                restartSession()
            }
        }

        launch {
            // isLast peeks at the queue head before drainOutputQueue polls it, so the flag
            // describes this same output. For example, with lastFrameIndex 3, the third
            // non-supplementary output raises frameLimit to 3 and is marked last.
            encoderOutputs.collect { encoderOutput ->

                // Cache the most recent header and prepend it to the next frame
                if (encoderOutput.isHeader())
                    headerOutput = encoderOutput
                else {

                    // For non-supplementary frames, see if this is the last one
                    val isLast = pendingOutputs.peek()?.let { frameInfo ->
                        if (!frameInfo.isSupplementary) {
                            frameLimit++
                            frameLimit == lastFrameIndex
                        } else false
                    } ?: false

                    // The header bytes go before this frame's bytes. The header is then cleared,
                    // so only the first frame after a header carries it.
                    headerOutput?.let { header ->
                        drainOutputQueue(joinBytes(header.data, encoderOutput.data), isLast)
                        headerOutput = null
                    } ?: drainOutputQueue(encoderOutput.data, isLast)
                }
            }
        }
    }

    override fun doStop() {
        // Stops whichever session is current when the coroutine runs.
        launch { session?.stop() }
    }

    override fun handleCoroutineException(
        coroutineContext: CoroutineContext,
        throwable: Throwable
    ) {
        // tryEmit is used because this handler cannot suspend. The error is reported before the
        // base class handles the throwable.
        encoderEvents.tryEmit(
            EncoderEvent.ErrorEvent(
                UnexpectedErrorException(
                    context,
                    throwable
                )
            )
        )
        super.handleCoroutineException(coroutineContext, throwable)
    }

    /**
     * Each sample is the time in seconds from queueing a frame to receiving its output. The stats
     * are emitted again after every sample.
     */
    private suspend fun reportAverageTime(startTime: Long) {
        frameTimer.addSample((System.nanoTime() - startTime) / nanosPerSecond)
        encoderAverageTime.emit(
            SampleStats(
                frameTimer.average(),
                frameTimer.minimum(),
                frameTimer.maximum(),
                frameTimer.sampleCount()
            )
        )
    }

    /**
     * The result length is the sum of both inputs; for example, a 30-byte header plus a 1000-byte
     * frame gives 1030 bytes.
     */
    private fun joinBytes(first: ByteArray, second: ByteArray): ByteArray {
        val buffer = ByteArrayOutputStream()
        buffer.write(first)
        buffer.write(second)
        return buffer.toByteArray()
    }

    /**
     * If no metadata is queued, the output is dropped and no event is emitted.
     */
    private suspend fun drainOutputQueue(data: ByteArray, isLast: Boolean) {
        pendingOutputs.poll()?.let { heldFrameData ->
            reportAverageTime(heldFrameData.startTimeFPS)
            val frame = FrameData(
                data, isLast, heldFrameData.timestamp, heldFrameData.isSupplementary, heldFrameData.lux,
                heldFrameData.faceRect, heldFrameData.text, heldFrameData.quality
            )
            encoderFrames.emit(EncodedFrame(frame))
        }
    }

    /**
     * Does nothing unless both preview size and encoder info are non-null.
     */
    private suspend fun restartSession() {
        cameraPreviewSize.value?.let { previewSize ->
            encoderInfo.value?.let { encoderInfo ->
                this.simpleNameOf()

                // The previous session is stopped before it is replaced. DrainedEvent is emitted
                // only after the new session has started and its encoder type has been published.
                session?.stop()
                session = EncoderSession(previewSize, encoderCallbacks, encoderInfo).apply {
                    start()
                    encoderTypeFlow.emit(encoderType().toString())
                }
                sessionStarted.complete(Unit)
                encoderEvents.emit(EncoderEvent.DrainedEvent)
            }
        }
    }

    private suspend fun encodeFrameAsync(
        action: EncoderAction.FrameAction,
        encoderInfo: EncoderInfo,
        encoderSession: EncoderSession
    ) {
        // The start time is taken before encoding, so the timing also covers the encoder's own
        // delay.
        pendingOutputs.offer(
            HeldFrameData(
                System.nanoTime(),
                action.frame.timestamp,
                action.supplementary,
                action.lux,
                action.frame.faceRect,
                action.frame.text,
                action.frame.quality
            )
        )

        // When the session is not running, the metadata stays queued but nothing is encoded and
        // the counter does not change.
        if (encoderSession.isRunning()) {
            try {
                // encodedFaceFrames counts non-supplementary frames handed to the encoder. When it
                // equals the action index, the session stops and ReadyEvent is emitted.
                if (!action.supplementary)
                    encodedFaceFrames++
                this.simpleNameOf()
                encoderSession.encode(action.frame.toEncoderFrame(encoderInfo.format))
            } catch (e: EncoderException) {
                encoderEvents.emit(EncoderEvent.ErrorEvent(UnexpectedErrorException(context, e)))
            }
        }

        lastFrameIndex = action.index
        // The check runs whether or not the frame was encoded. For example, with action index 5,
        // the fifth non-supplementary frame makes encodedFaceFrames 5, which stops the session and
        // emits ReadyEvent.
        if (encodedFaceFrames == action.index) {
            encoderSession.stop()
            encoderEvents.emit(EncoderEvent.ReadyEvent)
        }
    }
}
