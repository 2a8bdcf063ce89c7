/*
 * Turns each incoming display orientation into the scanner's orientation by combining it with the
 * camera's sensor orientation. It then tells the streamer the lens facing and the resulting angle
 * in degrees.
 */
package com.jallelor.sdk.state

import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.crypto.OrientationMapper
import com.jallelor.sdk.streaming.FaceEvent
import kotlinx.coroutines.flow.FlowCollector

class OrientationCollector(private val scanner: FaceScanner) : FlowCollector<Orientation> {

    override suspend fun emit(value: Orientation) {
        with(scanner) {
            // Combine the sensor orientation with the display orientation
            this.orientation = OrientationMapper.map(cameraInfo.sensorOrientation, value)
            // Emitting suspends until the shared flow accepts the action, so this collector
            // processes one orientation at a time.
            streamerActions.emit(FaceEvent.Action(cameraInfo.cameraLensFacing, this.orientation!!.angleDegrees))
        }

    }
}
