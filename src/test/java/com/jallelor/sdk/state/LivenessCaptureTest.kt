/*
 * Tests the LIVENESS capture pieces one at a time: CameraSession fed generated images,
 * EncodingPipeline on Robolectric's MediaCodec, and CameraController losing its camera. capture()
 * sets the orientation and preview flows, builds the session and feeds frames on
 * Dispatchers.Default until the lighting state is FINISHED; in every case it then cancels the
 * feeder and stops the session, with the wait bounded at 20 s. record() collects with
 * CoroutineStart.UNDISPATCHED, so the collector is subscribed before it returns, and it guards its
 * list with synchronized because values arrive on Default threads.
 */
package com.jallelor.sdk.state

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.camera2.CameraManager
import android.util.Size
import com.jallelor.sdk.JalleLorState
import com.jallelor.sdk.Options
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.cameray.CameraDevice
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.capture.CameraFrame
import com.jallelor.sdk.claim.AssuranceType
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.codec.EncoderInfo
import com.jallelor.sdk.core.exception.InvalidOptionsException
import com.jallelor.sdk.device.DeviceProfiles
import com.jallelor.sdk.events.CameraEvent
import com.jallelor.sdk.events.EncoderAction
import com.jallelor.sdk.events.EncoderEvent
import com.jallelor.sdk.events.LightingState
import com.jallelor.sdk.events.ScannerEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowMediaCodec
import stubs.FaceCamera
import support.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FaceCamera::class])
class LivenessCaptureTest {
    private val context = RuntimeEnvironment.getApplication()
    private val flows = SessionFlows(MutableStateFlow(JalleLorState.Connecting))
    /**
     * The camera info that the encoder tests publish.
     */
    private val cameraInfo = CameraInfo(2.5f, 0, CameraDevice.FRONT)
    private val claim = ClaimResponse(AssuranceType.LIVENESS, "liveness", ClaimResponse.SessionConfig(10.0, 20, 3))

    /** A 240x320 portrait image; a skin-toned face of the given share of its width, or none. */
    private fun image(faceShare: Float) = Bitmap.createBitmap(IntArray(240 * 320) {
        // A box of |x| < faceShare × 120 and |y| < 100 around the centre; faceShare 0.5 gives 60
        // px each side, half the 240 px width, and 0 gives no face, since x * x < 0 never holds.
        val x = it % 240 - 120
        val y = it / 240 - 160
        if (x * x < (faceShare * 120) * (faceShare * 120) && y * y < 100 * 100) 0xFFE0AC90.toInt() else 0xFF303030.toInt()
    }, 240, 320, Bitmap.Config.ARGB_8888)

    /** Starts a LIVENESS capture as SessionController does and feeds it the image until [until] returns. */
    private fun <T> capture(faceShare: Float, display: Orientation, until: suspend () -> T): T = runBlocking {
        // The sensor turns the image back upright on this display, as Robolectric's bitmaps do not rotate.
        val cameraInfo = CameraInfo(2.5f, (360 - display.angleDegrees) % 360, CameraDevice.FRONT)
        flows.orientation.value = display
        // The relative orientation stays PORTRAIT whatever the display.
        flows.relativeOrientation.value = Orientation.PORTRAIT
        flows.previewSize.value = Size(240, 320)
        val session = CameraSession(
            context, cameraInfo, claim, FaceAnalyzer(context, Options.Capture(), flows.messageText, flows.faceDetectorFPS),
            flows.faceDetectionState, flows.cameraEvents, flows.previewSize, flows.lightingState, flows.hintEvents,
            flows.processProgress, flows.rendererDisplay, flows.orientation, flows.relativeOrientation, flows.scannerEvents,
            flows.encoderActions, flows.faceEvents, flows.frameCounter, flows.previewBitmap, flows.faceFeatureEvents,
            SensorSampler(FrameSampler(context, flows.sensorEvents, flows.sensorTypes, FrameFilter(setOf(Sensor.TYPE_ACCELEROMETER)), flows.sensorsSamplingPeriodUs), flows.sensorEvents, flows.sensorsSamplingPeriodUs)
        )
        // The camera stops once the capture is complete, so nothing after it crowds out what it sent.
        val frames = launch(Dispatchers.Default) {
            // A fresh image is built for each frame, and the lighting state is checked before each
            // one.
            while (isActive && flows.lightingState.value != LightingState.FINISHED) session.handleCameraEvent(CameraFrame(image(faceShare), System.currentTimeMillis()))
        }
        try {
            // withTimeout throws if until() has not returned within 20 s.
            withTimeout(20_000) { until() }
        } finally {
            // Runs on timeout too, so the next capture in the same test starts with no feeder or
            // session left over.
            frames.cancel()
            session.stop()
        }
    }

    /** Everything the flow emits from now on (subscribed before this returns). */
    private fun <T> CoroutineScope.record(flow: Flow<T>) = mutableListOf<T>().also { list ->
        launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { flow.collect { synchronized(list) { list.add(it) } } }
    }

    @Test
    fun framesWithoutAFaceOrTooFarAreNotRecorded() = runBlocking {
        // One recorder spans both captures, so neither of them may send an encoder action.
        val actions = record(flows.encoderActions)
        capture(0f, Orientation.PORTRAIT) { flows.lightingState.first { it == LightingState.NO_FACE } }
        // A share of 0.15 gives a box 18 px to each side of the centre, small enough to be too
        // far.
        capture(0.15f, Orientation.PORTRAIT) { flows.lightingState.first { it == LightingState.TOO_FAR } }
        assertTrue(synchronized(actions) { actions.isEmpty() })
        coroutineContext.cancelChildren()
    }

    @Test
    fun livenessRefusesANonPortraitDisplay() = runBlocking {
        val errors = record(flows.scannerEvents.filterNotNull())
        capture(0.5f, Orientation.LANDSCAPE) { waitFor { synchronized(errors) { errors.isNotEmpty() } } }
        // The first error the scanner reports is an InvalidOptionsException.
        assertTrue((errors.first() as ScannerEvent.Error).value is InvalidOptionsException)
        coroutineContext.cancelChildren()
    }

    /**
     * An encoder on Android's MediaCodec (Robolectric's, with the given codec) fed three face frames,
     * until [done] holds for its events and the last-frame flags of what it encoded.
     */
    private fun encode(codec: ShadowMediaCodec.CodecConfig.Codec, done: (List<EncoderEvent>, List<Boolean>) -> Boolean) = runBlocking {
        // Buffers sized for one 240x320 frame at 1.5 bytes per pixel: 115,200 bytes.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(240 * 320 * 3 / 2, 240 * 320 * 3 / 2, codec))
        val events = record(flows.encoderEvents)
        val encoded = record(flows.encoderFrames.filterNotNull())
        val pipeline = EncodingPipeline(context, flows.cameraInfo, flows.previewSize, flows.encoderInfo, flows.encoderType,
            flows.encoderActions, flows.encoderEvents, flows.encoderFrames, flows.encoderAverageTime)
        flows.cameraInfo.value = cameraInfo
        flows.previewSize.value = Size(240, 320)
        flows.encoderInfo.value = EncoderInfo()
        // Waits for the pipeline's first event and for a collector on encoderActions, so the frame
        // actions emitted next have a collector.
        waitFor { synchronized(events) { events.isNotEmpty() } && flows.encoderActions.subscriptionCount.value > 0 }
        // Three face frames with timestamps 0, 1 and 2.
        repeat(3) { flows.encoderActions.emit(EncoderAction.FrameAction(CameraFrame(image(0.5f), it.toLong()), false, 3)) }
        // Takes copies under each list's lock: the events, and each encoded frame's isLast flag.
        val result = { synchronized(events) { events.toList() } to synchronized(encoded) { encoded.map { it.frame.isLast } } }
        waitFor { result().let { (events, last) -> done(events, last) } }
        pipeline.stop()
        coroutineContext.cancelChildren()
        // The copies are taken after the pipeline stops and the recorders are cancelled.
        result()
    }

    @Test
    fun encoderErrorIsReported() {
        // Each failed frame is reported; the ReadyEvent that may still follow the last one finds the
        // session already ended by the first error, so the error need not be the last event.
        val (_, last) = encode({ _, _ -> throw IllegalStateException("codec failed") }) { events, _ -> events.any { it is EncoderEvent.ErrorEvent } }
        // A codec that throws on every frame leaves no encoded frame.
        assertTrue(last.isEmpty())
    }

    @Test
    fun aCameraThatCannotOpenReportsItsError() = runBlocking {
        // The FaceCamera install provides the camera that is removed below.
        FaceCamera.install(context)
        val camera = CameraController(context, flows.cameraInfo, flows.previewSize, flows.lightingEvents, flows.cameraEvents,
            flows.cameraFrames, flows.cameraFPS, flows.cameraConfig, flows.textureEvents, flows.qualityEvents,
            Options.Capture(), DeviceProfiles.getInstance().profile)
        val errors = record(flows.cameraEvents.filterNotNull())
        // The camera is gone by the time the screen hands over its texture.
        Shadow.extract<ShadowCameraManager>(context.getSystemService(CameraManager::class.java)).removeCamera("1")
        // The controller must be collecting textureEvents before the texture is emitted.
        waitFor { flows.textureEvents.subscriptionCount.value > 0 }
        flows.textureEvents.emit(SurfaceTexture(0))
        waitFor { synchronized(errors) { errors.any { it is CameraEvent.Error } } }
        camera.stop()
        coroutineContext.cancelChildren()
    }
}
