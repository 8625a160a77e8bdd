/*
 * Buffers change events in memory and saves them one per line, sorted by class::method, keeping
 * logging order for equal keys.
 */
package com.telsavex.transformer.instrumentation.logging.changelog

import java.io.File

object ChangeLog {
    private val events = mutableListOf<ChangeEvent>()

    fun log(event: ChangeEvent) {
        events.add(event)
    }

    fun save(path: String) {
        val file = File(path)
        file.writeText("")
        events.sortedBy { "${it.className}::${it.methodName}" }.forEach {
            file.appendText("$it\n")
        }
    }
}
