package com.jallelor.sdk.streaming

import android.graphics.RectF
import com.jallelor.sdk.cameray.CameraDevice
import com.jallelor.sdk.capture.CaptureData
import com.jallelor.sdk.core.exception.JalleLorException
import com.jallelor.sdk.state.SensorSample

/**
 * What the session asks of the streamer.
 */
sealed class FaceEvent {
    /** Starts the stream over: counters and timers go back to zero. */
    data object Reset : FaceEvent()

    /** The session's mode as the server should log it. */
    data class Mode(val value: String) : FaceEvent()
    /**
     * Two Quality events with the same value are equal.
     */
    data class Quality(val value: Int) : FaceEvent()
    /**
     * Not data classes: two Capture events are equal only when they are the same object, and the
     * frame bytes are not compared.
     */
    class Capture(val frame: Frame) : FaceEvent()

    /** A failure of the capture, reported instead of the disconnect that follows it. */
    class Failure(val error: JalleLorException) : FaceEvent()
    /**
     * Carries nothing; being a data object, it prints as its name.
     */
    data object Cancelled : FaceEvent()

    /** The session is connected: the claim request to send. */
    class Status(val snapshot: CaptureData) : FaceEvent()

    /** The camera in use and the frames' rotation in degrees. */
    data class Action(val first: CameraDevice, val second: Int) : FaceEvent()

    /** One encoded frame with what was measured while it was taken. */
    class Frame(
        val bytes: ByteArray,
        val timestamp: Long,
        val sensors: List<SensorSample>?,
        val faceRect: RectF?,
        val text: String?,
        val quality: Int,
        val brightness: Double?,
        val includeSensors: Boolean,
    )
}
