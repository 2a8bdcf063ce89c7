/*
 * Runs a GENUINE_PRESENCE_ASSURANCE StatusSession on a single-thread dispatcher, where a loop
 * feeds it the same synthetic face about every 20 ms, and watches the shared SessionFlows.
 * capture() puts the claim, camera config and orientation into the flows before it builds the
 * session, and record() collects unconfined so each value is caught as it is emitted. One test
 * checks that after the screen's READY the first flash comes only once the 3 s countdown is over.
 * The other feeds a light-sensor reading and an Exif exposure, then checks the lux carried by
 * frame actions and a lighting reconfigure.
 */
package com.jallelor.sdk.state

import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.Options
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.CameraConfig
import com.jallelor.sdk.cameray.CameraDevice
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.capture.CameraFrame
import com.jallelor.sdk.capture.ExifData
import com.jallelor.sdk.claim.AssuranceType
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.contract.CaptureController
import com.jallelor.sdk.device.DeviceProfiles
import com.jallelor.sdk.events.CaptureEvent
import com.jallelor.sdk.events.EncoderAction
import com.jallelor.sdk.events.LightingEvent
import com.jallelor.sdk.events.OverlayEvent
import com.jallelor.sdk.events.QualityEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import support.waitFor

@RunWith(RobolectricTestRunner::class)
class GpaCaptureTest {
    private val context = RuntimeEnvironment.getApplication()
    private val flows = SessionFlows(MutableStateFlow(JalleLorState.Connecting))
    private val claim = ClaimResponse(AssuranceType.GENUINE_PRESENCE_ASSURANCE, "genuine", ClaimResponse.SessionConfig(10.0, 20, 6))
    private val face = Bitmap.createBitmap(IntArray(240 * 320) {
        // Skin tone within 60 px horizontally and 100 px vertically of the centre (120, 160); dark
        // grey everywhere else.
        if ((it % 240 - 120) * (it % 240 - 120) < 3600 && (it / 240 - 160) * (it / 240 - 160) < 10000) 0xFFE0AC90.toInt() else 0xFF303030.toInt()
    }, 240, 320, Bitmap.Config.ARGB_8888)

    /** The capture and its camera frames share one thread, so a frame follows each flash however slow the machine. */
    private val thread = Executors.newSingleThreadScheduledExecutor().asCoroutineDispatcher()

    /**
     * Shuts down the executor behind the dispatcher after each test.
     */
    @After
    fun tearDown() = thread.close()

    /** Subscribes before it returns, and holds each value before its emit returns. */
    private fun <T> CoroutineScope.record(flow: Flow<T>) = CopyOnWriteArrayList<T>().also { list ->
        launch(Dispatchers.Unconfined) { flow.collect { list.add(it) } }
    }

    /** A GENUINE_PRESENCE_ASSURANCE capture as SessionController builds it, fed the face image. */
    private fun CoroutineScope.capture(captureController: CaptureController): StatusSession {
        // Set before StatusSession is built, so the session finds these values already in the
        // flows.
        flows.claimResponse.value = claim
        flows.cameraConfig.value = CameraConfig("1", CameraDevice.FRONT, android.util.Size(240, 320))
        flows.orientation.value = Orientation.PORTRAIT
        val session = StatusSession(
            context, SdkConfig(Options()), CameraInfo(2.5f, 0, CameraDevice.FRONT), claim, captureController,
            FaceAnalyzer(context, Options.Capture(), flows.messageText, flows.faceDetectorFPS), flows.faceEvents, flows.qualityState,
            flows.overlayEvents, flows.captureEvents, flows.progressEvents, flows.cameraFPS, flows.rendererFPS, flows.lightingEvents,
            flows.frameCounter, flows.orientation, flows.scannerEvents, flows.encoderActions, flows.previewBitmap,
            flows.resultEvents, flows.faceFeatureEvents, thread
        )
        // The loop shares the session's single thread, so a frame call runs only between the
        // session's own steps; delay(20) suspends and frees the thread between frames.
        launch(thread) { while (isActive) session.handleCameraEvent(CameraFrame(face, System.currentTimeMillis())).also { delay(20) } }
        return session
    }

    /**
     * Uses the device profile that DeviceProfiles provides.
     */
    private fun controller() = CameraSessionController(context, flows.claimResponse, flows.lightingEvents, flows.cameraConfig,
        flows.qualityEvents, DeviceProfiles.getInstance().profile)

    @Test
    fun countdownCompletesByItselfAfterReady() = runBlocking {
        // Recorders start before capture, so nothing the session emits is missed.
        val flashes = record(flows.progressEvents.filterNotNull())
        val screen = record(flows.captureEvents.filterNotNull())
        val session = capture(controller())
        // The session reports Ready before the test sends the screen's READY.
        waitFor { CaptureEvent.Ready in screen }
        val ready = System.nanoTime()
        flows.overlayEvents.emit(OverlayEvent.READY)
        waitFor { flashes.isNotEmpty() }
        // With no tap, at least 3 s pass between READY and the first flash progress.
        assertTrue(System.nanoTime() - ready >= 3_000_000_000L)
        session.stop()
        // The feeding loop and the recorders never end by themselves, and runBlocking would wait
        // for them.
        coroutineContext.cancelChildren()
    }

    @Test
    fun lowLightGoesWithTheFramesAndReconfiguresTheCamera() = runBlocking {
        val sensorManager = context.getSystemService(SensorManager::class.java)
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        // Registers a light sensor with the shadow SensorManager so a listener can receive its
        // readings.
        shadowOf(sensorManager).addSensor(light)
        val actions = record(flows.encoderActions)
        val camera = record(flows.lightingEvents.filterNotNull())
        val controller = controller()
        // The 3 lux reading is sent after the controller exists and before the capture starts; the
        // first non-supplementary frame action must carry it.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(3f)).build())
        val session = capture(controller)
        // Once frames are analyzed, the screen's own countdown ends the wait.
        waitFor { flows.qualityState.value != null && flows.qualityEvents.subscriptionCount.value > 0 }
        flows.overlayEvents.emit(OverlayEvent.COUNTDOWN_COMPLETE)
        waitFor { actions.any { it is EncoderAction.FrameAction && !it.supplementary } }
        assertEquals(3f, actions.filterIsInstance<EncoderAction.FrameAction>().first { !it.supplementary }.lux)
        // A dark scene makes the camera expose each frame for longer than a flash.
        flows.qualityEvents.emit(QualityEvent.Exif(ExifData(100_000_000L)))
        waitFor { camera.any { it is LightingEvent.Configure } }
        session.stop()
        // Stopping the session leaves no sensor listener registered.
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
        coroutineContext.cancelChildren()
    }
}
