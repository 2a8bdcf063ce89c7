package ixrerex.core

/**
 * The kinds of plug-in a session can have registered.
 */
enum class PluginType {
    /**
     * This is the only value, so a when over PluginType needs just this branch.
     */
    FACE_JALLELOR
}
