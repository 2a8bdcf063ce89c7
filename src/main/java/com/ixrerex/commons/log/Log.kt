/*
 * Filters and writes the SDK's log messages. Each v, d, i, w and e shortcut passes a level, a tag
 * (the SDK's own when omitted) and an optional throwable to write. write drops the message unless
 * its level passes logLevel, and otherwise prints it through the platform log.
 */
package com.ixrerex.commons.log

/**
 * The SDK's log: writes through android.util.Log under the SDK's tag, dropping messages below
 * [logLevel].
 */
object Log {

    enum class LogLevel(val priority: Int) {
        VERBOSE(android.util.Log.VERBOSE),
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARN(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR),
        /**
         * NONE's priority is Int.MAX_VALUE, so as logLevel it lets no other level through; a
         * message is never written at NONE itself.
         */
        NONE(Int.MAX_VALUE)
    }

    private const val TAG = "Ixrerex"

    /**
     * Volatile, so a level set on one thread applies to writes made on other threads.
     */
    @JvmStatic
    @Volatile
    var logLevel: LogLevel = LogLevel.INFO

    /**
     * For example, with logLevel INFO a WARN message passes and a DEBUG message is dropped.
     */
    @JvmStatic
    fun isLogEnabledForLevel(level: LogLevel): Boolean = level != LogLevel.NONE && level.priority >= logLevel.priority

    @JvmStatic fun v(message: String) = write(LogLevel.VERBOSE, TAG, message, null)
    @JvmStatic fun v(tag: String, message: String) = write(LogLevel.VERBOSE, tag, message, null)
    @JvmStatic fun d(message: String) = write(LogLevel.DEBUG, TAG, message, null)
    @JvmStatic fun d(tag: String, message: String) = write(LogLevel.DEBUG, tag, message, null)
    @JvmStatic fun i(tag: String, message: String) = write(LogLevel.INFO, tag, message, null)
    @JvmStatic fun w(tag: String, message: String) = write(LogLevel.WARN, tag, message, null)
    @JvmStatic fun w(tag: String, throwable: Throwable) = write(LogLevel.WARN, tag, "", throwable)
    @JvmStatic fun e(tag: String, throwable: Throwable) = write(LogLevel.ERROR, tag, "", throwable)
    @JvmStatic fun e(tag: String, message: String, throwable: Throwable?) = write(LogLevel.ERROR, tag, message, throwable)

    @JvmStatic
    fun printStackTrace(throwable: Throwable) = write(LogLevel.ERROR, TAG, "", throwable)

    private fun write(level: LogLevel, tag: String, message: String, throwable: Throwable?) {
        if (!isLogEnabledForLevel(level)) return
        // A throwable's stack trace goes on a new line after the message, which is empty for the
        // overloads that take only a throwable.
        val text = if (throwable == null) message else "$message\n${android.util.Log.getStackTraceString(throwable)}"
        android.util.Log.println(level.priority, tag, text)
    }
}
