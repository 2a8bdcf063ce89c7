/*
 * Drives one camera2 camera from its own handler thread. attachTexture opens the camera: open
 * creates an ImageReader and, once the device is open, startSession builds one repeating request
 * that feeds both the preview texture and the reader. Each reader image becomes an ARGB frame for
 * the listener, and each completed capture reports its exposure time. configure reopens the
 * device, pause and resume stop and restart the repeating request, and close releases everything
 * and ends the thread. The mutable fields are touched only on that thread, which keeps the calls
 * in order.
 */
package com.jallelor.sdk.cameray

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.capture.CameraFrame
import com.jallelor.sdk.capture.ExifData
import com.jallelor.sdk.crypto.MonotonicClock
import com.jallelor.sdk.device.DeviceProfile
import com.jallelor.sdk.settings.CameraSettings

/**
 * One camera on Android's camera2: preview into the renderer's texture, frames to the listener.
 */
class Camera(
    private val context: Context,
    private val cameraId: String,
    device: CameraDevice,
    private val matchCamera: Boolean,
    private val settings: CameraSettings,
    private val listener: Listener
) {
    interface Listener {
        fun onCameraOpened(info: CameraInfo, previewSize: Size)
        fun onError(exception: Exception)
        fun onWarning(warning: Warning, exception: Exception?)
        fun onFlagChanged(matchCamera: Boolean)
        fun onExifData(newEXIFData: ExifData)
        fun onFrame(frame: CameraFrame?)
        fun onReset()
    }

    enum class Warning { CAMERA_DISCONNECTED, SESSION_CONFIGURATION_FAILED, FRAME_DROPPED }

    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val characteristics = manager.getCameraCharacteristics(cameraId)
    val cameraConfig = CameraConfig(cameraId, device, settings.frameSize)
    /**
     * Missing characteristics give a focal length of 0 and an orientation of 0 degrees; only the
     * first listed focal length is used.
     */
    val cameraInfo = CameraInfo(
        characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull() ?: 0f,
        characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
        device
    )

    /**
     * All camera2 callbacks and all posted work run on this thread's looper, so the fields below
     * need no locking.
     */
    private val thread = HandlerThread("camera").apply { start() }
    private val handler = Handler(thread.looper)
    private var texture: SurfaceTexture? = null
    private var device: android.hardware.camera2.CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var request: CaptureRequest? = null
    private var reader: ImageReader? = null

    // Every change runs on the camera's thread, in the order asked.
    fun attachTexture(texture: SurfaceTexture) {
        post {
            this.texture = texture
            open()
        }
    }

    fun configure(deviceProfile: DeviceProfile) {
        post {
            // Reopens only after a texture was attached; before that, attachTexture's open is
            // still to come.
            if (texture != null) {
                closeDevice()
                open()
            }
        }
    }

    fun pause() {
        post {
            try {
                // A failure here is reported as the FRAME_DROPPED warning rather than an error,
                // and the device stays open.
                session?.stopRepeating()
            } catch (e: Exception) {
                listener.onWarning(Warning.FRAME_DROPPED, e)
            }
        }
    }

    fun resume() {
        // Reuses the request that startSession built.
        post { startRepeating() }
    }

    /** Nothing runs once the camera is closed. */
    private fun post(block: () -> Unit) {
        if (thread.isAlive) handler.post(block)
    }

    private fun startRepeating() {
        // Without a request no session was configured yet, so there is nothing to repeat.
        val request = request ?: return
        try {
            session?.setRepeatingRequest(request, captureCallback, handler)
        } catch (e: Exception) {
            listener.onError(e)
        }
    }

    fun close(onClosed: () -> Unit) {
        // When the thread has already quit, onClosed runs at once on the caller's thread;
        // otherwise it runs on the camera thread after the device is closed, and the thread quits
        // after it.
        if (!thread.isAlive) return onClosed()
        handler.post {
            closeDevice()
            onClosed()
            thread.quitSafely()
        }
    }

    private fun closeDevice() {
        // The session is closed before the device it belongs to and the reader whose surface it
        // targets.
        session?.close()
        device?.close()
        reader?.close()
        session = null
        device = null
        reader = null
    }

    @SuppressLint("MissingPermission")
    private fun open() {
        val size = settings.frameSize
        // The preview buffer gets the frame size, so preview and reader images share one
        // resolution.
        texture?.setDefaultBufferSize(size.width, size.height)
        // At most two images are held; acquireLatestImage skips older ones, so a slow listener
        // sees the newest frame, and it receives null when no image could be acquired.
        val reader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
        reader.setOnImageAvailableListener({ listener.onFrame(it.acquireLatestImage()?.use { image -> toFrame(image) }) }, handler)
        this.reader = reader
        // Called on every open, including each reopen from configure, before the new device
        // exists.
        listener.onReset()
        try {
            manager.openCamera(cameraId, object : android.hardware.camera2.CameraDevice.StateCallback() {
                override fun onOpened(camera: android.hardware.camera2.CameraDevice) {
                    device = camera
                    // The listener gets matchCamera, then the camera info and frame size, and only
                    // then does the session start.
                    listener.onFlagChanged(matchCamera)
                    listener.onCameraOpened(cameraInfo, size)
                    startSession(camera, reader)
                }

                override fun onDisconnected(camera: android.hardware.camera2.CameraDevice) {
                    // Disconnection is only a warning; the device is closed and nothing here
                    // reopens it.
                    listener.onWarning(Warning.CAMERA_DISCONNECTED, null)
                    camera.close()
                }

                override fun onError(camera: android.hardware.camera2.CameraDevice, error: Int) {
                    listener.onError(IllegalStateException("Camera error $error"))
                    camera.close()
                }
            }, handler)
        } catch (e: Exception) {
            listener.onError(e)
        }
    }

    @Suppress("DEPRECATION")
    private fun startSession(camera: android.hardware.camera2.CameraDevice, reader: ImageReader) = try {
        // The preview surface, when a texture is attached, and the reader's surface are both
        // targets of the one request, so every capture feeds preview and frames alike.
        val surfaces = listOfNotNull(texture?.let { Surface(it) }, reader.surface)
        // TEMPLATE_RECORD asks for a steady frame rate, as for video recording.
        val builder = camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_RECORD)
        surfaces.forEach { builder.addTarget(it) }
        request = builder.build()
        camera.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                // Repeating starts as soon as the session is configured.
                this@Camera.session = session
                startRepeating()
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                // Only a warning: no session is stored, so resume has nothing to repeat.
                listener.onWarning(Warning.SESSION_CONFIGURATION_FAILED, null)
            }
        }, handler)
    } catch (e: Exception) {
        listener.onError(e)
    }

    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            // The exposure time is in nanoseconds and is null when the device does not report it.
            listener.onExifData(
                ExifData(result.get(CaptureResult.SENSOR_EXPOSURE_TIME))
            )
        }
    }

    /** A YUV_420_888 image as an ARGB frame. */
    private fun toFrame(image: android.media.Image): CameraFrame {
        val w = image.width
        val h = image.height
        // Planes are Y, U and V; U and V have half the resolution in each direction, so one chroma
        // sample covers a 2x2 block of pixels.
        val (yp, up, vp) = image.planes
        val pixels = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            // Limited-range conversion: bytes are read unsigned through and 0xff, Y is offset by
            // 16 and U, V by 128. Y=16 with U=V=128 gives black (0,0,0); Y=235 with U=V=128 gives
            // 1.164*219≈254.9, truncated to 254 in each channel.
            val yv = (yp.buffer.get(y * yp.rowStride + x * yp.pixelStride).toInt() and 0xff) - 16
            val ci = (y / 2) * up.rowStride + (x / 2) * up.pixelStride
            val u = (up.buffer.get(ci).toInt() and 0xff) - 128
            val v = (vp.buffer.get((y / 2) * vp.rowStride + (x / 2) * vp.pixelStride).toInt() and 0xff) - 128
            // coerceIn clips the results that fall outside 0 to 255, which saturated colours
            // produce.
            val r = (1.164f * yv + 1.596f * v).toInt().coerceIn(0, 255)
            val g = (1.164f * yv - 0.392f * u - 0.813f * v).toInt().coerceIn(0, 255)
            val b = (1.164f * yv + 2.017f * u).toInt().coerceIn(0, 255)
            // Opaque alpha in the top byte, then red, green and blue, the ARGB_8888 int layout
            // that createBitmap reads.
            pixels[y * w + x] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }
        // Stamped on the clock of the sensor samples, so that each frame finds the samples taken with it.
        return CameraFrame(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), MonotonicClock.toMonotonicNanos(image.timestamp) / 1_000_000)
    }
}
