package ixrerex.liveness

/**
 * The two distances from the camera at which liveness frames are taken.
 */
enum class DistanceType {
    /**
     * Which distance comes first is set from the face width of the first usable frame.
     */
    NEAR,
    FAR
}
