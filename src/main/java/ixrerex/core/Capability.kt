package ixrerex.core

/**
 * What a credential can be used for.
 */
enum class Capability {
    /**
     * A credential lists its capabilities, so one credential may have both.
     */
    ONBOARDING,
    AUTHENTICATION
}
