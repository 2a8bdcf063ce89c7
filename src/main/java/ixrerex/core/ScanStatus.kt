package ixrerex.core

/**
 * Ordering of the constants is not used by the code shown.
 */
enum class ScanStatus {

    /**
     * Document scan was performed and successfully finished.
     */
    FINISHED,

    /**
     * Document scan was cancelled by user
     *
     * @suppress
     */
    CANCELLED,

    /**
     * Document scan was created
     *
     * @suppress
     */
    CREATED,

    /**
     * Document scan was aborted
     *
     * @suppress
     */
    ABORTED,

    /**
     * Scan ended with error
     *
     * @suppress
     */
    ERROR
}
