package com.jallelor.sdk.state

import android.content.Context
import android.os.SystemClock
import com.jallelor.sdk.crypto.SampleStats
import com.jallelor.sdk.events.CaptureEvent
import com.jallelor.sdk.events.ProgressEvent
import com.jallelor.sdk.events.QualityState
import com.jallelor.sdk.flashing.FlashConfig
import com.tinder.StateMachine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The flash sequence of a GENUINE_PRESENCE_ASSURANCE capture (also called the flash controller):
 * Capturing until the countdown completes, Started on the first flash, Running through the
 * flashes, and a Result when they are done.
 */
internal class SessionStateMachine(
    val context: Context,
    scope: CoroutineScope,
    val options: StartOptions,
    private val colors: List<FlashConfig>,
    private val stepMillis: Int,
    val lowStats: StateFlow<SampleStats>,
    val highStats: StateFlow<SampleStats>,
    private val gpaViewState: MutableStateFlow<QualityState?>,
    private val gpaViewActions: MutableSharedFlow<CaptureEvent?>,
    private val gpaViewFlashWithColor: MutableSharedFlow<ProgressEvent?>,
    private val onResult: suspend (Throwable?) -> Unit
) : CoroutineScope by scope {

    sealed class State {
        object Capturing : State()
        object Started : State()
        object Running : State()
    }

    sealed class Event {
        class Tick(
            val currentColor: Int = 0,
            val progress: Float = 0f,
            val duration: Long = 0,
            val showScanProgress: Boolean = false
        ) : Event()
        class Finish(val reason: Throwable?) : Event()
        class Analyzed(val quality: QualityState) : Event()
        class Countdown(val outcome: List<FlashConfig>) : Event()
    }

    sealed class SideEffect {
        object Done : SideEffect()
        object Reset : SideEffect()
        class Hold(val outcome: List<FlashConfig>) : SideEffect()
        class Result(val outcome: Throwable?) : SideEffect()
        class Emit(val cameraEvent: QualityState) : SideEffect()
        class Progress(val progress: Event.Tick) : SideEffect()
    }

    /** Whether the countdown starts by itself once the screen is ready. */
    class StartOptions(private val autoStart: Boolean) {
        fun isReadyToStart() = autoStart
    }

    /**
     * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so expiry
     * does not move when the user sets the clock.
     */
    class PendingCountdown(private val endMillis: Long) {
        fun isExpired() = SystemClock.elapsedRealtime() >= endMillis
    }

    /** The steps of the flash sequence and the frame rates (low: camera, high: screen) it runs at. */
    inner class FlashingManager {
        val steps get() = colors.size
        var range = 0f to 0f
            private set

        fun setRange(low: Float, high: Float) {
            range = low to high
        }
    }

    val flashingManager = FlashingManager()
    private var countdown: PendingCountdown? = null

    /**
     * Capturing waits for Countdown, Started waits for the first Tick, Running handles the
     * flashes; every change goes to TransitionObserver.
     */
    val stateMachine: StateMachine<State, Event, SideEffect> = StateMachine.create {
        initialState(State.Capturing)
        state<State.Capturing> { StateDefinitionConfigurer(this@SessionStateMachine).defineStates(this) }
        // The Tick that leaves Started is passed on as Progress, so the screen sees it.
        state<State.Started> { on<Event.Tick> { transitionTo(State.Running, SideEffect.Progress(it)) } }
        state<State.Running> { StateConfigurator.configureStates(this) }
        onTransition(TransitionObserver(this, this@SessionStateMachine)::onTransition)
    }

    /**
     * True from Started onward until the machine returns to Capturing.
     */
    val isRunning get() = stateMachine.state != State.Capturing

    fun pendingCountdown() = countdown

    fun progressFlow() = gpaViewFlashWithColor
    fun captureFlow() = gpaViewActions
    fun stateFlow() = gpaViewState

    /** Ends the countdown, once: the flash sequence starts. */
    @Synchronized
    fun startCountdownComplete() {
        // Only the first call moves the machine; later calls return here until awaitReset clears
        // the countdown.
        if (countdown != null) return
        // The end time is now, so isExpired is already true.
        countdown = PendingCountdown(SystemClock.elapsedRealtime())
        stateMachine.transition(Event.Countdown(colors))
    }

    /** Full screen brightness for the flashes. */
    suspend fun awaitFirst(outcome: List<FlashConfig>) {
        gpaViewActions.emit(CaptureEvent.Brightness(1f))
    }

    /** Lets the camera settle on the new brightness. */
    suspend fun awaitSecond() = delay(SETTLE_MILLIS)

    /** One FlashingJob per colour, each held for its step, then Finish. */
    suspend fun awaitThird(outcome: List<FlashConfig>) {
        // A first, empty Tick moves Capturing on to Started, so that every flash reaches the screen.
        stateMachine.transition(Event.Tick())
        // With six colours and 400 ms steps this takes at least 2.4 s, plus the time each
        // FlashingJob runs.
        outcome.forEachIndexed { index, config ->
            FlashingJob(this, config, index, stepMillis).run()
            delay(stepMillis.toLong())
        }
        // A null reason marks a sequence that ended without error.
        stateMachine.transition(Event.Finish(null))
    }

    /** The screen brightness goes back to the user's. */
    suspend fun awaitFourth() {
        gpaViewActions.emit(CaptureEvent.Brightness(-1f))
    }

    suspend fun awaitSecondResult(outcome: Throwable?) = onResult(outcome)

    suspend fun awaitReset() {
        // Clearing the countdown lets startCountdownComplete run again for the next attempt.
        countdown = null
        gpaViewActions.emit(CaptureEvent.Ready)
    }

    private companion object {
        const val SETTLE_MILLIS = 300L
    }
}
