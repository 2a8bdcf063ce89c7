package com.ixrerex.core.environment

/**
 * Facts about the device's processor.
 */
object CpuInfo {
    /**
     * Processors available to the JVM; the number can differ between calls.
     */
    @JvmStatic
    fun getCpuCount(): Int = Runtime.getRuntime().availableProcessors()
}
