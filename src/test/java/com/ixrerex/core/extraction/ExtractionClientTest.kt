package com.ixrerex.core.extraction

import android.graphics.Rect
import android.os.Looper
import com.ixrerex.commons.camera.Frame
import com.ixrerex.commons.camera.PreviewProperties
import com.ixrerex.commons.camera.Size
import com.ixrerex.core.enums.ErrorCase
import com.ixrerex.core.error.Error
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import com.ixrerex.sdk.enums.IxrerexFallbackReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExtractionClientTest {

    private val events = mutableListOf<Any?>()
    private val preview = PreviewProperties(Size(4, 4), Size(4, 4))

    private inner class Client(private val failInit: Boolean = false) : ExtractionClient(RuntimeEnvironment.getApplication()) {
        var processed = 0

        override fun init() {
            super.init()
            if (failInit) throw IllegalStateException("no model")
        }

        override fun process(imageSource: ImageSource, previewProperties: PreviewProperties, metaData: Frame.MetaData, extractionArea: Rect) {
            processed++
        }
    }

    private fun <C : ExtractionClient> C.listen(): C = apply {
        listener = object : ExtractionClient.Listener {
            override fun onUpdate(update: ExtractionUpdateInterface<*>) { events.add(update.state) }
            override fun onResult(result: Any?) { events.add(result) }
            override fun onError(error: Error) { events.add(error.errorCase) }
            override fun onFallback(reason: IxrerexFallbackReason) { events.add(reason) }
        }
    }

    private fun frame() = Frame(ImageSource(4, 4, IntArray(16)), Frame.MetaData(1L))

    @Test
    fun framesAreProcessedOnlyBetweenInitAndFallback() {
        val client = Client().listen()
        val early = frame()
        assertFalse(client.feed(early, preview, Rect(0, 0, 4, 4)))
        assertEquals(0, early.imageSource.pixels.size)

        client.start()
        assertTrue(client.feed(frame(), preview, Rect(0, 0, 4, 4)))
        assertEquals(Rect(0, 0, 4, 4), client.extractionArea)

        client.triggerFallback(IxrerexFallbackReason.LOW_PERFORMANCE)
        val late = frame()
        assertFalse(client.feed(late, preview, Rect(0, 0, 4, 4)))
        assertEquals(0, late.imageSource.pixels.size)
        assertEquals(1, client.processed)
        assertEquals(emptyList<Any?>(), events)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any?>(IxrerexFallbackReason.LOW_PERFORMANCE), events)
    }

    @Test
    fun failedAsyncInitIsPublishedAsError() {
        val client = Client(failInit = true).listen().apply { shouldInitAsync = true }
        client.start()
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (events.isNotEmpty()) break
            Thread.sleep(10)
        }
        assertEquals(listOf<Any?>(ErrorCase.OCR_LOADING_FAILED), events)
        assertFalse(client.dataExtractionActive.get())
    }
}
