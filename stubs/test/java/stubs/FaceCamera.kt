// Stand-in for the camera device (a device): once the camera's ImageReader has a listener, it receives a YUV frame of the given image every 40 ms.
package stubs

import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowImageReader

@Implements(ImageReader::class)
class FaceCamera : ShadowImageReader() {
    @RealObject private lateinit var reader: ImageReader
    @Volatile private var open = true

    @Implementation
    protected fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
        // A null listener returns here without removing an earlier one or stopping its thread,
        // whereas Android's ImageReader treats null as removing the listener.
        listener ?: return
        val target = handler ?: Handler(Looper.myLooper()!!)
        // A thread of its own keeps the pace: Robolectric's clock does not move for delayed posts.
        Thread {
            while (open) {
                if (image != null) target.post { if (open) listener.onImageAvailable(reader) }
                Thread.sleep(FRAME_MILLIS)
            }
        }.apply { isDaemon = true }.start()
    }

    @Implementation
    protected fun acquireLatestImage(): Image? = image?.let { YuvImage(Bitmap.createScaledBitmap(it, reader.width, reader.height, true)) }

    @Implementation
    override fun close() {
        open = false
        super.close()
    }

    /** The image as YUV_420_888, planar. */
    private class YuvImage(bitmap: Bitmap) : Image() {
        private val w = bitmap.width
        private val h = bitmap.height
        private val time = System.nanoTime()
        private val planes: Array<Plane>

        init {
            val argb = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
            val y = ByteArray(w * h)
            val u = ByteArray((w / 2) * (h / 2))
            val v = ByteArray((w / 2) * (h / 2))
            for (row in 0 until h) for (col in 0 until w) {
                val c = argb[row * w + col]
                val r = (c shr 16) and 0xff; val g = (c shr 8) and 0xff; val b = c and 0xff
                y[row * w + col] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                if (row % 2 == 0 && col % 2 == 0 && row / 2 < h / 2 && col / 2 < w / 2) {
                    val i = (row / 2) * (w / 2) + col / 2
                    u[i] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                    v[i] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                }
            }
            planes = arrayOf(plane(y, w), plane(u, w / 2), plane(v, w / 2))
        }

        private fun plane(bytes: ByteArray, rowStride: Int) = object : Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }

        override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = time
        override fun getPlanes() = planes
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        /**
         * Closing does nothing, so planes stay readable afterwards, whereas Android's Image throws
         * on access after close.
         */
        override fun close() {}
    }

    companion object {
        private const val FRAME_MILLIS = 40L

        /** What the camera sees; null gives no frames. */
        @Volatile var image: Bitmap? = null

        /** Adds a front camera to Robolectric's camera manager. */
        fun install(context: Context) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
            shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 0)
            shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(2.5f))
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            Shadow.extract<ShadowCameraManager>(manager).addCamera("1", characteristics)
        }
    }
}
