package com.jallelor.sdk.transientstate

import android.content.Context
import com.jallelor.sdk.Actor
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.FailureReason
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.codec.EncoderInfo
import com.jallelor.sdk.contract.CameraFeed
import com.jallelor.sdk.contract.Encoder
import com.jallelor.sdk.contract.FlowController
import com.jallelor.sdk.contract.FlowProvider
import com.jallelor.sdk.contract.Launcher
import com.jallelor.sdk.contract.SamplingController
import com.jallelor.sdk.contract.SessionHandle
import com.jallelor.sdk.contract.SessionStream
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.encoder.FrameData
import com.jallelor.sdk.flow.AssuranceStore
import com.jallelor.sdk.progress.ProgressEmitter
import com.jallelor.sdk.request.RequestBuilder
import com.jallelor.sdk.result.ProcessResult
import com.jallelor.sdk.streaming.FaceEvent
import com.jallelor.sdk.streaming.StreamApi
import com.jallelor.sdk.utils.BaseCoroutineScope
import com.tinder.StateMachine
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Runs one session through the graph of the transition files: the collectors turn what the
 * streamer, camera, encoder, scanner and screen report into [GraphEvent]s, and
 * [TransitionHandler] carries out the [GraphEffect] of each transition. One thread at a time runs
 * them, so effects happen in the order of their transitions.
 */
internal class FlowMachine(
    private val context: Context,
    private val flows: FlowProvider,
    private val token: String,
    private val camera: CameraFeed,
    private val encoder: Encoder,
    private val handle: SessionHandle,
    private val frames: SessionStream,
    private val connection: () -> StreamApi,
    private val requestBuilder: RequestBuilder,
    private val launcher: Launcher,
    private val samplingController: SamplingController,
) : BaseCoroutineScope(Dispatchers.Default.limitedParallelism(1)), FlowController {

    /**
     * Every state is a data object, so matching by class and by instance agree, and every
     * transition to Ended reaches the one Ended instance.
     */
    sealed class GraphState {
        /** Nothing reported yet; start() opens the stream. */
        data object Initial : GraphState()
        /** The socket opens and the token is sent. */
        data object Connecting : GraphState()
        /** Connected; the claim is sent. */
        data object Connected : GraphState()
        /** The claim is answered; the capture screen opens. */
        data object Claimed : GraphState()
        /** The camera runs; the encoder starts. */
        data object Capturing : GraphState()
        /** Frames are streamed and judged. */
        data object Processing : GraphState()
        /** The end, whatever it was. */
        data object Ended : GraphState()
    }

    /**
     * Canceled and Failed are registered by the Initial, Connecting, Connected and Processing
     * definitions, so in those states a cancel or failure always ends in Ended.
     */
    sealed class GraphEvent {
        data object StreamConnecting : GraphEvent()
        data object StreamConnected : GraphEvent()
        data class ClaimReceived(val claimResponse: ClaimResponse) : GraphEvent()
        data object PreviewStarted : GraphEvent()
        data object EncodingFinished : GraphEvent()
        data class ProgressReceived(val value: Double) : GraphEvent()
        data class ResultReceived(val value: ProcessResult) : GraphEvent()
        data object ErrorCleared : GraphEvent()
        data class Canceled(val value: Actor) : GraphEvent() {
            fun actor() = value
        }
        data class Failed(val value: JalleLorException) : GraphEvent() {
            fun exception() = value
        }
    }

    /**
     * Cancel* and Fail* carry the event's actor or exception unchanged; the suffix names the
     * phase, and Connecting covers Initial, Connecting and Connected.
     */
    sealed class GraphEffect {
        data object ResetStream : GraphEffect()
        data object SendClaim : GraphEffect()
        data object LaunchCapture : GraphEffect()
        data object StartCapture : GraphEffect()
        data object StartProcessing : GraphEffect()
        data class ReportProgress(val value: Double) : GraphEffect()
        data class FinishCapturing(val value: ProcessResult) : GraphEffect()
        data class FinishProcessing(val value: ProcessResult) : GraphEffect()
        data class CancelProcessing(val value: Actor) : GraphEffect() {
            fun actor() = value
        }
        data class CancelCapturing(val value: Actor) : GraphEffect() {
            fun actor() = value
        }
        data class CancelConnecting(val value: Actor) : GraphEffect() {
            fun actor() = value
        }
        data class FailCapturing(val value: JalleLorException) : GraphEffect() {
            fun exception() = value
        }
        data class FailConnecting(val value: JalleLorException) : GraphEffect() {
            fun exception() = value
        }
        data class FailProcessing(val value: JalleLorException) : GraphEffect() {
            fun exception() = value
        }
    }

    /** The flows that the claim's capture waits for. */
    class Sources(flows: FlowProvider) {
        val claimResponses = flows.claimResponse
        val cameraInfos = flows.cameraInfo
        val encoderInfos = flows.encoderInfo
    }

    /**
     * Built once at construction, so it holds the flows the provider returned at that moment.
     */
    val sources = Sources(flows)

    /** Chooses the capture of the claim's assurance type once camera and encoder are known. */
    val assuranceStore: AssuranceStore = frames as AssuranceStore

    val stateMachine: StateMachine<GraphState, GraphEvent, GraphEffect> = StateMachine.create {
        initialState(GraphState.Initial)
        state(StateMachine.Matcher.any(GraphState.Initial::class.java), InitialStateDefinition)
        state(StateMachine.Matcher.any(GraphState.Connecting::class.java), ConnectingStateDefinition.instance)
        state(StateMachine.Matcher.any(GraphState.Connected::class.java), ConnectedStateDefinition)
        state(StateMachine.Matcher.any(GraphState.Claimed::class.java), ClaimedStateDefinition.instance)
        state(StateMachine.Matcher.any(GraphState.Capturing::class.java), CapturingStateDefinition.instance)
        // ProcessingStateDefinition is not itself a function type, so its configure is called from
        // a lambda with the builder as receiver.
        state(StateMachine.Matcher.any(GraphState.Processing::class.java)) { ProcessingStateDefinition.configure(this) }
        state(StateMachine.Matcher.any(GraphState.Ended::class.java), EndedStateDefinition)
        // The handler gets the builder and this machine; the library calls it after every
        // transition attempt, invalid ones included, such as any event once in Ended.
        onTransition(TransitionHandler(this, this@FlowMachine))
    }

    /**
     * Created on first read only, through the connection factory; start() forces it and end()
     * stops it.
     */
    private val stream: StreamApi by lazy(connection)

    /** Subscribes every collector before the connection exists, so no event of the stream is missed. */
    override fun start() {
        // UNDISPATCHED runs each collector on the calling thread up to its first suspension, so
        // every subscription exists before launch returns and before the stream is created below.
        launch(start = CoroutineStart.UNDISPATCHED) { flows.frameEvents.filterNotNull().collect(StreamerEventCollector(this, this@FlowMachine)) }
        launch(start = CoroutineStart.UNDISPATCHED) { flows.cameraEvents.filterNotNull().collect(CameraEventCollector(this, this@FlowMachine)) }
        launch(start = CoroutineStart.UNDISPATCHED) { flows.encoderEvents.collect(EncoderEventCollector(this, this@FlowMachine)) }
        launch(start = CoroutineStart.UNDISPATCHED) { flows.scannerEvents.filterNotNull().collect(ScannerEventCollector(this, this@FlowMachine)) }
        launch(start = CoroutineStart.UNDISPATCHED) { flows.errorMessageEvents.filterNotNull().collect(ViewEventCollector(this, this@FlowMachine)) }
        launch(start = CoroutineStart.UNDISPATCHED) { flows.encoderFrames.filterNotNull().collect(ForwardEventCollector(this@FlowMachine)) }
        launch(start = CoroutineStart.UNDISPATCHED) { flows.previewSize.filterNotNull().collect(PreviewSizeCollector(this@FlowMachine)) }
        // Reading the lazy property creates the connection; the value itself is not used.
        stream
    }

    /**
     * Goes through the graph like every other event; in Ended no transition matches, so the state
     * stays Ended.
     */
    override fun cancel(actor: Actor) {
        stateMachine.transition(GraphEvent.Canceled(actor))
    }

    // What TransitionHandler calls for each effect.

    val currentState get() = flows.currentState

    fun events() = flows.faceEvents

    /** The signed claim request, sent once the session is connected. */
    fun claimRequest() = requestBuilder.buildClaim()

    /** The close code that a socket closed without a close frame reports. */
    fun socketError() = ABNORMAL_CLOSURE

    /** The camera's preview is up: the stream's counters start from zero for the frames to come. */
    suspend fun startCapture() = flows.faceEvents.emit(FaceEvent.Reset)

    /**
     * Only a ClaimReceived does anything; any other event returns at once.
     */
    fun applyEvent(event: GraphEvent) {
        val claim = (event as? GraphEvent.ClaimReceived)?.claimResponse ?: return
        flows.claimResponse.value = claim
        flows.encoderInfo.value = EncoderInfo()
        // The claim and a fresh EncoderInfo are set before the screen for the claim's type is
        // launched, so its readers already find them.
        launcher.launch(claim.type)
        // Runs in this machine's scope, so stop() cancels it with the rest.
        launch { collectClaimState(this@FlowMachine, event) }
    }

    /** All frames are sent: the session is processing, at the progress that the server reported so far. */
    suspend fun startProcessing() {
        // If currentState is already Processing, its reported progress is kept; otherwise progress
        // starts at 0.0.
        if (flows.currentState.value !is JalleLorState.Processing) flows.currentState.emit(JalleLorState.Processing(0.0))
    }

    /** The server's progress, for the app and for the capture screen. */
    suspend fun reportProgress(effect: GraphEffect.ReportProgress) {
        flows.currentState.emit(JalleLorState.Processing(effect.value))
        // Scales to a whole percent, truncating: 0.457 gives 45, 0.999 gives 99, 1.0 gives 100.
        ProgressEmitter.emit((effect.value * 100).toInt())
    }

    /**
     * Capture and processing end through the same path; only the effect that asked differs.
     */
    suspend fun finishCapturing(effect: GraphEffect.FinishCapturing) = finish(effect.value)

    suspend fun finishProcessing(effect: GraphEffect.FinishProcessing) = finish(effect.value)

    suspend fun forwardFrame(frame: FrameData) {
        // Supplementary frames get no samples and pass false as the Frame's last argument; other
        // frames get the samples taken since their timestamp.
        val samples = if (frame.supplementary) null else samplingController.getSamplesSince(frame.timestamp)
        // A null lux stays null; otherwise it is widened to Double.
        flows.faceEvents.emit(
            FaceEvent.Capture(FaceEvent.Frame(frame.data, frame.timestamp, samples, frame.faceRect, frame.text, frame.quality, frame.lux?.toDouble(), !frame.supplementary))
        )
    }

    /** Stops the capture parts before an early end. */
    fun stopCapture() {
        camera.stop()
        encoder.stop()
        frames.stop()
    }

    suspend fun sendCancelled() = flows.faceEvents.emit(FaceEvent.Cancelled)

    suspend fun fail(exception: JalleLorException) = flows.faceEvents.emit(FaceEvent.Failure(exception))

    /**
     * Both end the session like a result does: the state is published first, then the parts stop.
     */
    suspend fun report(exception: JalleLorException) = end(JalleLorState.Error(exception))

    suspend fun reportCanceled(actor: Actor) = end(JalleLorState.Canceled(actor))

    /**
     * A result that is not a success keeps its code and message in the FailureReason.
     */
    private suspend fun finish(result: ProcessResult) = end(
        if (result.isSuccess) JalleLorState.Success else JalleLorState.Failure(FailureReason(result.code, result.message))
    )

    /**
     * The state is emitted before anything stops, so observers learn the outcome even if a later
     * stop throws; the stream stops last.
     */
    private suspend fun end(state: JalleLorState) {
        flows.currentState.emit(state)
        stopCapture()
        samplingController.stop()
        stream.stop()
    }

    private companion object {
        /**
         * The WebSocket close code for abnormal closure: never sent in a close frame, only
         * reported when a connection drops without one.
         */
        const val ABNORMAL_CLOSURE = 1006
    }
}

