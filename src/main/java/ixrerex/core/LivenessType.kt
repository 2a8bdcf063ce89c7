package ixrerex.core

/**
 * How a face credential proves that a live person is present.
 */
enum class LivenessType {
    /**
     * This is the only value, so a when over LivenessType needs just this branch.
     */
    LIVENESS
}
