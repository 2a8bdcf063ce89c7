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
import com.jallelor.sdk.events.ResultEvent
import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.processing.FrameProcessingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class GpaCaptureTest {
    private val context = RuntimeEnvironment.getApplication()
    private val flows = SessionFlows(MutableStateFlow(JalleLorState.Connecting))
    private val claim = ClaimResponse(AssuranceType.GENUINE_PRESENCE_ASSURANCE, "genuine", ClaimResponse.SessionConfig(10.0, 20, 6))
    private val face = Bitmap.createBitmap(IntArray(240 * 320) {
        if ((it % 240 - 120) * (it % 240 - 120) < 3600 && (it / 240 - 160) * (it / 240 - 160) < 10000) 0xFFE0AC90.toInt() else 0xFF303030.toInt()
    }, 240, 320, Bitmap.Config.ARGB_8888)

    private fun <T> CoroutineScope.record(flow: Flow<T>) = mutableListOf<T>().also { list ->
        launch(Dispatchers.Default) { flow.collect { synchronized(list) { list.add(it) } } }
    }

    private suspend fun <T> waitFor(list: MutableList<T>, condition: (List<T>) -> Boolean) =
        withTimeout(15_000) { while (!synchronized(list) { condition(list) }) delay(10) }

    /** A GENUINE_PRESENCE_ASSURANCE capture as SessionController builds it, fed the face image. */
    private fun CoroutineScope.capture(captureController: CaptureController): StatusSession {
        flows.faceStatus.value = claim
        flows.cameraConfig.value = CameraConfig("1", CameraDevice.FRONT, android.util.Size(240, 320))
        flows.orientation.value = Orientation.PORTRAIT
        val session = StatusSession(
            context, SdkConfig(Options()), CameraInfo(2.5f, 0, CameraDevice.FRONT), claim, captureController,
            FaceAnalyzer(context, Options.Capture(), flows.messageText, flows.landmarkRegion), flows.faceEvents, flows.qualityState,
            flows.overlayEvents, flows.captureEvents, flows.progressEvents, flows.overlayRect, flows.guideRect, flows.lightingEvents,
            flows.frameCounter, flows.orientation, flows.sessionStateEvents, flows.stateEvents, flows.previewBitmap,
            flows.resultEvents, flows.faceFeatureEvents
        )
        launch(Dispatchers.Default) { while (isActive) session.handleCameraEvent(CameraFrame(face, System.currentTimeMillis())).also { delay(20) } }
        return session
    }

    private fun controller() = CameraSessionController(context, flows.faceStatus, flows.lightingEvents, flows.cameraConfig,
        flows.qualityEvents, DeviceProfiles.getInstance().profile)

    @Test
    fun tapStartsTheFlashesAndEachFlashGivesAFaceFrame() = runBlocking {
        val actions = record(flows.stateEvents)
        val flashes = record(flows.progressEvents.filterNotNull())
        val screen = record(flows.captureEvents.filterNotNull())
        val results = record(flows.resultEvents.filterNotNull())
        val session = capture(controller())
        waitFor(screen) { CaptureEvent.Ready in it }
        flows.overlayEvents.emit(OverlayEvent.TAP_TO_START)
        waitFor(results) { ResultEvent.UiStateInactive in it }
        assertEquals(6, flashes.size)
        assertEquals(1f, flashes.last().progress)
        val faceFrames = synchronized(actions) { actions.filterIsInstance<EncoderAction.FrameAction>().filter { !it.supplementary } }
        assertEquals(6, faceFrames.size)
        assertTrue(screen.any { it is CaptureEvent.Brightness } && CaptureEvent.Finished in screen)
        assertTrue(flows.qualityState.value!!.faceFound)
        session.stop()
        coroutineContext.cancelChildren()
    }

    @Test
    fun countdownCompletesByItselfAfterReady() = runBlocking {
        val flashes = record(flows.progressEvents.filterNotNull())
        val screen = record(flows.captureEvents.filterNotNull())
        val session = capture(controller())
        waitFor(screen) { CaptureEvent.Ready in it }
        flows.overlayEvents.emit(OverlayEvent.READY)
        delay(2_000)
        assertTrue(synchronized(flashes) { flashes.isEmpty() })
        waitFor(flashes) { it.isNotEmpty() }
        session.stop()
        coroutineContext.cancelChildren()
    }

    @Test
    fun frameProcessingErrorIsReported() = runBlocking {
        val errors = record(flows.sessionStateEvents.filterNotNull())
        val failing = object : CaptureController by controller() {
            override fun processFrame(bitmap: Bitmap, feature: com.jallelor.sdk.face.model.FaceFeature?) =
                throw FrameProcessingException("no frame")
        }
        val session = capture(failing)
        waitFor(errors) { it.isNotEmpty() }
        assertTrue((errors.first() as ScannerEvent.Error).value.cause is FrameProcessingException)
        session.stop()
        coroutineContext.cancelChildren()
    }

    @Test
    fun lowLightIsReadAndReconfiguresTheCamera() = runBlocking {
        val sensorManager = context.getSystemService(SensorManager::class.java)
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        shadowOf(sensorManager).addSensor(light)
        val actions = record(flows.lightingEvents.filterNotNull())
        flows.faceStatus.value = claim
        flows.cameraConfig.value = CameraConfig("1", CameraDevice.FRONT, android.util.Size(240, 320))
        val controller = controller()
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(3f)).build())
        assertEquals(3f, controller.getLightLevel())
        // A dark scene makes the camera expose each frame for longer than a flash.
        delay(200)
        flows.qualityEvents.emit(QualityEvent.Exif(ExifData(100_000_000L, 3200, 2f)))
        waitFor(actions) { list -> list.any { it is LightingEvent.Configure } }
        controller.stop()
        coroutineContext.cancelChildren()
    }
}
