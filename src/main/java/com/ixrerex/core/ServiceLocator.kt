package com.ixrerex.core

import com.ixrerex.core.extraction.nfc.core.DefaultNfcController
import com.ixrerex.core.extraction.nfc.core.NfcControllerInterface

/**
 * Hands out the one implementation of each service interface, created on first use.
 */
object ServiceLocator {

    private val factories: Map<Class<*>, () -> Any> = mapOf(
        NfcControllerInterface::class.java to { DefaultNfcController() }
    )

    private val services = HashMap<Class<*>, Any>()

    /**
     * The implementation of [service]; throws IllegalArgumentException when none is registered.
     */
    @JvmStatic
    @Synchronized
    fun <T : Any> getServiceImplementation(service: Class<T>): T =
        service.cast(services.getOrPut(service) {
            // An unregistered interface throws, and nothing is cached for it.
            factories[service]?.invoke() ?: throw IllegalArgumentException("No implementation registered for ${service.name}")
        })
}
