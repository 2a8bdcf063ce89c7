package com.jallelor.sdk.state

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.jallelor.sdk.contract.Sampler
import com.jallelor.sdk.utils.BaseCoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The device's motion sensors as a flow of SensorEvents: listens to each sensor type that the
 * filter accepts, at the sampling period that the sampler asks for (µs).
 */
internal class FrameSampler(
    context: Context,
    private val sensorEvents: MutableSharedFlow<SensorEvent?>,
    sensorTypes: MutableStateFlow<SensorTypes>,
    filter: FrameFilter,
    private val samplingPeriodUs: StateFlow<Long>,
) : BaseCoroutineScope(), Sampler {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * The sensors are listed once, at construction.
     */
    private val sensors = sensorManager.getSensorList(Sensor.TYPE_ALL).filter { filter.accepts(it.type) }

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: android.hardware.SensorEvent) {
            // values is copied because the framework reuses SensorEvent objects. tryEmit drops the
            // event when the flow has no room, rather than blocking the sensor thread.
            sensorEvents.tryEmit(SensorEvent(event.sensor.type, event.sensor.name, event.values.copyOf()))
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    init {
        // Published before any registration, so the types are known before the first event.
        sensorTypes.value = SensorTypes(sensors.map { it.type }.toSet())
        // Registered again whenever the sampling period changes.
        launch { samplingPeriodUs.collect { register(it) } }
    }

    private fun register(periodUs: Long) {
        // Unregisters first, so a new period replaces the old registrations instead of adding to
        // them.
        sensorManager.unregisterListener(listener)
        // The period is in µs: 20,000 asks for about 50 events per second.
        sensors.forEach { sensorManager.registerListener(listener, it, periodUs.toInt()) }
    }

    override fun doStop() {
        // Removes this listener from every sensor it was registered on.
        sensorManager.unregisterListener(listener)
    }
}
