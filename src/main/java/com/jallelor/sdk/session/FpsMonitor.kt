/*
 * Gathers the latest camera, renderer, encoder and face-detector sample statistics into a JSON
 * telemetry payload. buildTelemetry reads each StateFlow's current value once, so the result is a
 * snapshot taken at call time. It wraps that snapshot in TelemetryWrapper, whose toJsonObject
 * nests the FpsTelemetry object under "telemetry".
 */
package com.jallelor.sdk.session

import com.jallelor.sdk.crypto.SampleStats
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

@Suppress("KDocMissingDocumentation")
class FpsMonitor(
    private val cameraFPS: StateFlow<SampleStats>,
    private val rendererFPS: StateFlow<SampleStats>,
    private val encoderAverageTime: StateFlow<SampleStats>,
    private val faceDetectorFPS: StateFlow<SampleStats>,
) {
    fun buildTelemetry(): TelemetryWrapper {
        return TelemetryWrapper(
            FpsTelemetry(
                camera = cameraFPS.value,
                renderer = rendererFPS.value,
                encoder = encoderAverageTime.value,
                faceDetector = faceDetectorFPS.value,
            )
        )
    }

    class TelemetryWrapper(
        private val fpsTelemetry: FpsTelemetry,
    ) : JsonConvertible {
        /**
         * The output has the shape {"telemetry": {"ffs": ..., "cfs": ..., "tte": ..., "rfs":
         * ...}}, with each inner value built by the stats object's own toJson.
         */
        override fun toJsonObject(): JSONObject {
            return JSONObject().apply {
                put("telemetry", fpsTelemetry.toJsonObject())
            }
        }
    }


    class FpsTelemetry(
        private val camera: SampleStats,
        private val renderer: SampleStats,
        private val encoder: SampleStats,
        private val faceDetector: SampleStats,
    ) : JsonConvertible {
        override fun toJsonObject(): JSONObject {
            return JSONObject().apply {
                // ffs = face detector fps stats
                put("ffs", faceDetector.toJson())
                // cfs = camera fps stats
                put("cfs", camera.toJson())
                // tte = time taken to encode
                put("tte", encoder.toJson())
                // rfs = renderer fps stats
                put("rfs", renderer.toJson())
            }
        }

    }

    interface JsonConvertible {
        fun toJsonObject(): JSONObject

        /**
         * toJsonString is derived from toJsonObject, so implementers only supply the object form.
         */
        fun toJsonString(): String = toJsonObject().toString()
    }
}
