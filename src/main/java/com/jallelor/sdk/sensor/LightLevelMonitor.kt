/*
 * Listens to the default light sensor between start and stop and keeps the last reading in a
 * volatile field, so any thread can read it through lightLevel. The value stays -1 until the first
 * event, and for good if the device has no light sensor.
 */
package com.jallelor.sdk.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * The ambient light in lux, from the light sensor; -1 while unknown.
 */
class LightLevelMonitor(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    @Volatile private var lux = -1f

    fun start() {
        sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun stop() = sensorManager.unregisterListener(this)

    fun lightLevel() = lux

    override fun onSensorChanged(event: SensorEvent) {
        // For TYPE_LIGHT events, values[0] is the ambient level in lux.
        lux = event.values[0]
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
