/*
 * The sink that IPLog writes through. Each call takes a tag and a message, and the two throwable
 * variants also take the exception.
 */
package com.jallelor.sdk.logging

interface Logger {
    fun info(tag: String, message: String)
    fun verbose(tag: String, message: String)
    fun error(tag: String, message: String)
    fun warn(tag: String, message: String)
    fun debug(tag: String, message: String)
    fun warnWithThrowable(tag: String, message: String, throwable: Throwable)
    fun errorWithThrowable(tag: String, message: String, throwable: Throwable)
}
