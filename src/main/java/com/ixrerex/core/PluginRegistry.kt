package com.ixrerex.core

import ixrerex.core.PluginType
import java.util.concurrent.ConcurrentHashMap

/**
 * The plug-ins registered with a session, one per type.
 */
class PluginRegistry {
    private val plugins = ConcurrentHashMap<PluginType, Any>()

    fun register(type: PluginType, plugin: Any) {
        // A second plug-in of the same type replaces the first.
        plugins[type] = plugin
    }

    fun hasPlugin(type: PluginType): Boolean = plugins.containsKey(type)
}
