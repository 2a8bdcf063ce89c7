/*
 * Defines the closed set of packets handed to serializers: camera frames with their encoding and
 * metadata, lux readings, timestamps with frame counts, tokens, telemetry, and capture data with
 * JSON parameters. Because the interface is sealed, a serializer can check the concrete type, as
 * AbortPacketSerializer does for TokenPacket, and return null for the rest.
 */
package com.jallelor.sdk.messages

import android.graphics.RectF
import com.jallelor.sdk.cameray.CameraDevice
import com.jallelor.sdk.encoder.EncoderType
import com.jallelor.sdk.core.FrameType
import com.jallelor.sdk.session.FpsMonitor
import com.jallelor.sdk.state.SensorSample
import com.jallelor.sdk.lux.LuxData
import com.jallelor.sdk.capture.CaptureData
import org.json.JSONObject

// Packets passed to serializers
internal sealed interface Packet {

    /**
     * data carries the frame bytes, while the nullable results, region, timestamp and label may be
     * left out.
     */
    class FramePacket(
        val token: String,
        val index: Int,
        val cameraLensFacing: CameraDevice,
        val orientation: Int,
        val encoderType: EncoderType,
        val quality: Int,
        val mirrored: Boolean,
        val results: List<SensorSample>?,
        val frameType: FrameType,
        val region: RectF?,
        val timestamp: Long?,
        val label: String?,
        val data: ByteArray
    ) : Packet

    class LuxPacket(
        val luxData: LuxData,
    ) : Packet

    class TimedPacket(
        val timestamp: Long,
        val frameCount: Int,
    ) : Packet

    class TokenPacket(
        val token: String?,
    ) : Packet

    /**
     * Wraps FpsMonitor.TelemetryWrapper as it stands; this file adds no fields of its own.
     */
    class TelemetryPacket(
        val telemetryData: FpsMonitor.TelemetryWrapper
    ) : Packet

    class CapturePacket(
        val data: CaptureData,
        val paramsJSON: JSONObject,
    ) : Packet
}
