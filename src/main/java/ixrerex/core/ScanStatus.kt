package ixrerex.core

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
