package com.ixrerex.core

/**
 * Hands out the one implementation registered for each service interface.
 */
object ServiceLocator {

    private val services = HashMap<Class<*>, Any>()

    @JvmStatic
    @Synchronized
    fun <T : Any> register(service: Class<T>, implementation: T) {
        services[service] = implementation
    }

    /**
     * The implementation of [service]; throws IllegalArgumentException when none is registered.
     */
    @JvmStatic
    @Synchronized
    fun <T : Any> getServiceImplementation(service: Class<T>): T =
        service.cast(services[service] ?: throw IllegalArgumentException("No implementation registered for ${service.name}"))
}
