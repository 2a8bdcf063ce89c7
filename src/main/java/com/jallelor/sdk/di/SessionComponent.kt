/*
 * Builds and wires one capture session's object graph around a single SessionFlows holder whose
 * flows all components share. Components that emit values get the mutable flows, and components
 * that only observe get asStateFlow or asSharedFlow read-only views of the same flows, so data
 * moves between camera, encoder, analyzers and stream through this shared state. Property
 * initializers and the init block run in declaration order: frameSampler, samplingController,
 * fpsMonitor and sessionController are created during construction, then init starts analytics and
 * registers the view model, while the rest stay lazy until first read.
 */
package com.jallelor.sdk.di

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.context.ContextProvider
import com.jallelor.sdk.contract.CameraFeed
import com.jallelor.sdk.contract.Encoder
import com.jallelor.sdk.contract.FlowController
import com.jallelor.sdk.contract.FlowProvider
import com.jallelor.sdk.contract.Launcher
import com.jallelor.sdk.contract.Sampler
import com.jallelor.sdk.contract.SamplingController
import com.jallelor.sdk.contract.SessionCallback
import com.jallelor.sdk.contract.SessionHandle
import com.jallelor.sdk.contract.SessionStream
import com.jallelor.sdk.core.InternalOptions
import com.jallelor.sdk.core.exception.UnexpectedErrorException
import com.jallelor.sdk.device.DeviceProfile
import com.jallelor.sdk.device.DeviceProfiles
import com.jallelor.sdk.prompts.ActivityLauncher
import com.jallelor.sdk.request.RequestBuilder
import com.jallelor.sdk.session.FpsMonitor
import com.jallelor.sdk.session.SessionManager
import com.jallelor.sdk.state.CameraController
import com.jallelor.sdk.state.EncodingPipeline
import com.jallelor.sdk.state.FrameFilter
import com.jallelor.sdk.state.FrameSampler
import com.jallelor.sdk.state.SensorSampler
import com.jallelor.sdk.state.SdkConfig
import com.jallelor.sdk.state.SessionAnalytics
import com.jallelor.sdk.state.SessionFlows
import com.jallelor.sdk.state.SessionViewModel
import com.jallelor.sdk.state.SignedRequestBuilder
import com.jallelor.sdk.state.StateFlowHolder
import com.jallelor.sdk.state.StreamSession
import com.jallelor.sdk.streaming.StreamApi
import com.jallelor.sdk.transientstate.FlowMachine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

internal class SessionComponent(
    private val appComponent: ContextProvider,
    private val streamingUrl: String,
    private val token: String,
    val sessionOptions: SdkConfig,
    private val internalOptions: InternalOptions,
) {
    /**
     * This is the shared state that every component below reads or writes; the eager initializers
     * force it during construction, so it starts in JalleLorState.Connecting before any consumer
     * runs.
     */
    val sessionState: FlowProvider by lazy {
        SessionFlows(MutableStateFlow(JalleLorState.Connecting))
    }

    val deviceProfile: DeviceProfile by lazy {
        DeviceProfiles.getInstance().profile
    }

    val context: Context by lazy {
        appComponent.context
    }

    // Not assigned in this class, so the launcher receives null.
    private var surfaceTexture: SurfaceTexture? = null

    /**
     * Takes the value surfaceTexture has at first access, so an assignment made after the launcher
     * exists would not reach it.
     */
    private val cameraController: Launcher by lazy {
        ActivityLauncher(context, sessionOptions, surfaceTexture)
    }

    /**
     * The camera controller gets mutable flows it can emit into, such as camera info, frames, FPS
     * and config, but only read-only views of lighting and texture events.
     */
    private val sessionEvents: CameraFeed by lazy {
        CameraController(
            context,
            sessionState.cameraInfo,
            sessionState.previewSize,
            sessionState.lightingEvents.asSharedFlow(),
            sessionState.cameraEvents,
            sessionState.cameraFrames,
            sessionState.cameraFPS,
            sessionState.cameraConfig,
            sessionState.textureEvents.asSharedFlow(),
            sessionState.qualityEvents,
            sessionOptions.faceDetector,
            deviceProfile,
        )
    }

    /**
     * Observes camera info, preview size, encoder info and encoder actions, and writes encoder
     * events, frames and the average encode time that fpsMonitor reads.
     */
    private val sessionHandler: Encoder by lazy {
        EncodingPipeline(
            context,
            sessionState.cameraInfo.asStateFlow(),
            sessionState.previewSize.asStateFlow(),
            sessionState.encoderInfo.asStateFlow(),
            sessionState.encoderType,
            sessionState.encoderActions.asSharedFlow(),
            sessionState.encoderEvents,
            sessionState.encoderFrames,
            sessionState.encoderAverageTime,
        )
    }

    /**
     * Eager and handed this while construction is still running; at that point SessionController
     * only stores the reference, and its lazy members read from it later.
     */
    private val sessionController: SessionController = SessionController(this)

    /**
     * Shares sessionController, whose analyzer is replaced on each transitionState, along with
     * read-only camera info, claim response and camera frames.
     */
    private val sessionHelper: SessionStream by lazy {
        FrameRouter(
            sessionController,
            sessionState.cameraInfo.asStateFlow(),
            sessionState.claimResponse.asStateFlow(),
            sessionState.cameraFrames.asSharedFlow(),
        )
    }

    /**
     * Eager, so it forces the context and sessionState lazies during construction; the sampler
     * only gets a read-only view of the sampling period.
     */
    private val frameSampler: Sampler = FrameSampler(
        context,
        sessionState.sensorEvents,
        sessionState.sensorTypes,
        FrameFilter(setOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY, Sensor.TYPE_ROTATION_VECTOR)),
        sessionState.sensorsSamplingPeriodUs.asStateFlow(),
    )

    /**
     * Holds the mutable sampling-period flow that frameSampler only observes, so any period set
     * here reaches the sampler; it is not private because SessionController hands it to liveness
     * analyzers.
     */
    val samplingController: SamplingController = SensorSampler(
        frameSampler,
        sessionState.sensorEvents.asSharedFlow(),
        sessionState.sensorsSamplingPeriodUs,
    )

    /**
     * The stream session below receives this same instance.
     */
    private val fpsMonitor: FpsMonitor = FpsMonitor(
        sessionState.cameraFPS.asStateFlow(),
        sessionState.rendererFPS.asStateFlow(),
        sessionState.encoderAverageTime.asStateFlow(),
        sessionState.faceDetectorFPS.asStateFlow(),
    )

    private val streamingConnection: StreamApi by lazy {
        StreamSession(
            context,
            streamingUrl,
            token,
            sessionOptions.networkOptions,
            sessionState.faceEvents.asSharedFlow(),
            sessionState.frameEvents,
            sessionState.frameCounter.asStateFlow(),
            fpsMonitor,
        )
    }

    private val requestBuilder: RequestBuilder by lazy {
        SignedRequestBuilder(
            context,
            token,
            sessionOptions,
            deviceProfile,
            openSession(),
            internalOptions,
        )
    }

    /**
     * First read also forces networkClient and with it most of the graph.
     */
    val stateFlowHolder: StateFlowHolder by lazy {
        StateFlowHolder(
            token,
            sessionState.currentState.asStateFlow(),
            networkClient,
        )
    }

    /**
     * First access builds most of the graph: camera, encoder, stream, request builder and launcher;
     * the connection waits for start(). Each lazy value is created only once, under the default
     * synchronized lazy.
     */
    private val networkClient: FlowController by lazy {
        // streamingConnection is wrapped in a lambda, so building FlowMachine does not force the
        // lazy StreamSession, and every call of the lambda returns the same instance.
        FlowMachine(
            context,
            sessionState,
            token,
            sessionEvents,
            sessionHandler,
            openSession(),
            sessionHelper,
            { streamingConnection },
            requestBuilder,
            cameraController,
            samplingController,
        )
    }

    /**
     * Unlike most lazies here, this one is forced during construction by the init block.
     */
    private val viewModel: SessionCallback by lazy {
        SessionViewModel(
            sessionOptions.uiOptions,
            sessionState.textureEvents,
            sessionState.cameraInfo.asStateFlow(),
            sessionState.previewSize.asStateFlow(),
            sessionState.progressPercent,
            sessionState.claimResponse.asStateFlow(),
            sessionState.orientation,
            sessionState.relativeOrientation,
            sessionState.rendererFPS,
            sessionState.rendererDisplay,
            sessionState.faceDetectionState,
            sessionState.qualityState.asStateFlow(),
            sessionState.lightingState.asStateFlow(),
            sessionState.overlayEvents,
            sessionState.captureEvents.asSharedFlow(),
            sessionState.progressEvents.asSharedFlow(),
            sessionState.hintEvents.asSharedFlow(),
            sessionState.processProgress.asSharedFlow(),
            sessionState.resultEvents.asSharedFlow(),
            sessionState.errorMessageEvents,
            sessionState.messageText.asStateFlow(),
        )
    }

    /**
     * Runs after every property initializer above; the analytics instance gets only read-only
     * views, so it cannot emit into session state.
     */
    init {
        // The instance is not kept.
        SessionAnalytics(
            context,
            sessionState.currentState.asStateFlow(),
            sessionState.cameraInfo.asStateFlow(),
            sessionState.claimResponse.asStateFlow(),
            sessionState.cameraConfig.asStateFlow(),
            sessionState.qualityState.asStateFlow(),
            sessionState.lightingState.asStateFlow(),
            sessionState.faceDetectionState.asStateFlow(),
            sessionState.encoderInfo.asStateFlow(),
            sessionState.previewSize.asStateFlow(),
            sessionState.relativeOrientation.asStateFlow(),
            sessionState.captureEvents.asSharedFlow(),
            sessionState.resultEvents.asSharedFlow(),
            sessionState.previewBitmap,
        )
        // Reading viewModel here builds it, so the callback exists as soon as the component does.
        SessionManager.sessionCallback = viewModel
    }

    /**
     * Delegates on every call, so requestBuilder and networkClient each get the handle from their
     * own call; it may throw UnexpectedErrorException.
     */
    @Throws(UnexpectedErrorException::class)
    fun openSession(): SessionHandle {
        return appComponent.openSession()
    }
}
