/*
 * Logging interface with one method per severity level, plus an error variant that also takes an
 * exception.
 */
package com.telsavex.transformer.instrumentation.logging.buildlog

interface Logger {
    fun info(message: String)
    fun debug(message: String)
    fun quiet(message: String)
    fun error(message: String)
    fun error(message: String, e: Exception)
    fun warn(message: String)
}
