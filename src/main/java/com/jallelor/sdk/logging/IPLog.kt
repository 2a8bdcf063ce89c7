/*
 * Sends info, debug, warn and error lines, each with its tag, to one AndroidLogger that the object
 * creates and holds.
 */
package com.jallelor.sdk.logging

/** The library's log, written through [logger]. */
object IPLog {
    private val logger: Logger = AndroidLogger()

    fun i(tag: String, message: String) = logger.info(tag, message)
    fun d(tag: String, message: String) = logger.debug(tag, message)
    fun w(tag: String, message: String) = logger.warn(tag, message)
    fun e(tag: String, message: String) = logger.error(tag, message)
}
