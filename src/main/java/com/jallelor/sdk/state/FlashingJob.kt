/*
 * Turns one step of a flashing sequence into a Tick event. run() reads the step's colour, computes
 * progress from the step index, refreshes the flashing manager's range from the low and high stats
 * averages, then sends the Tick to the shared state machine.
 */
package com.jallelor.sdk.state

import com.jallelor.sdk.flashing.FlashConfig

/**
 * Job that sends a Tick event with the flash colour, progress and duration of one step.
 */
internal class FlashingJob(
    private val controller: SessionStateMachine,
    private val config: FlashConfig?,
    private val index: Int,
    private val duration: Int
) {
    suspend fun run() {
        val color: Int = controller.context.resources.getColor(config!!.colorRes)
        // Example: index 4 of 10 steps gives progress 0.5, and scan progress shows from index 8
        // onward.
        val progress = (index + 1).toFloat() / controller.flashingManager.steps

        controller.flashingManager.setRange(
            controller.lowStats.value.average.toFloat(),
            controller.highStats.value.average.toFloat()
        )

        controller.stateMachine.transition(
            SessionStateMachine.Event.Tick(
                currentColor = color,
                progress = progress,
                duration = duration.toLong(),
                showScanProgress = index >= (controller.flashingManager.steps * 0.8)
            )
        )
    }

}
