/*
 * Routes each non-null lighting action to the camera: configure, pause and resume go to the
 * controller's camera provider, and failures are turned into camera error events.
 */
package com.jallelor.sdk.state

import com.jallelor.sdk.core.exception.CameraException
import com.jallelor.sdk.events.CameraEvent
import com.jallelor.sdk.events.LightingEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ActionCollector(

    private val cameraController: CameraController
): FlowCollector<LightingEvent>{

    override suspend fun emit(value: LightingEvent) {
        when(value) {
            is LightingEvent.Configure -> {
                cameraController.cameraProvider.configure(value.deviceProfile)
            }

            is LightingEvent.Pause -> {
                cameraController.cameraProvider.pause()
            }

            is LightingEvent.Resume -> {
                cameraController.cameraProvider.resume()
            }

            is LightingEvent.Failure -> {
                // Failures leave the camera alone. The throwable is wrapped with the controller's
                // context and emitted as an error, which may suspend until the event flow has
                // room.
                cameraController.cameraEvents.emit(
                    CameraEvent.Error(
                        CameraException(cameraController.context, value.throwable)
                    )
                )
            }
        }

    }

}
