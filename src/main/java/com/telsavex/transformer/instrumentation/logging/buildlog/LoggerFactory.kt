/*
 * Builds loggers that print every message to standard output with a bracketed level prefix.
 */
package com.telsavex.transformer.instrumentation.logging.buildlog

object LoggerFactory {
    /**
     * Each call returns a new anonymous logger, and all levels, including debug, are printed with
     * no filtering.
     */
    fun createLogger(clazz: Class<out Any>? = null): Logger  {
        return object : Logger {
            override fun quiet(message: String) {
                println("[QUIET] $message")
            }

            override fun warn(message: String) {
                println("[WARN] $message")
            }

            override fun info(message: String) {
                println("[INFO] $message")
            }

            override fun debug(message: String) {
                println("[DEBUG] $message")
            }

            override fun error(message: String) {
                println("[ERROR] $message")
            }

            override fun error(message: String, e: Exception) {
                // Only the exception's message is printed, not its stack trace; a null message
                // appears as "null".
                println("[ERROR] $message ${e.message}")
            }
        }
    }
}
