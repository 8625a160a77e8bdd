/*
 * Keeps named counters in a process-wide map and reports a counter's current value to the build
 * event log obtained from ServiceLocator.
 */
package com.telsavex.transformer.instrumentation.logging.buildlog

import com.telsavex.transformer.util.ServiceLocator

object Statistics {
    private val statsMap = mutableMapOf<String, Int>()

    fun add(stat: String) {
        // A counter that is missing from the map starts at 0, so the first add leaves it at 1.
        if (statsMap[stat] == null) statsMap[stat] = 0
        statsMap[stat] = statsMap[stat]!! + 1
    }

    fun log(stat: String) {
        eventLog.log(stat, statsMap[stat] as Any)
    }

    fun reset(stat: String) {
        statsMap[stat] = 0
    }

    private var eventLog = ServiceLocator.get(BuildEventLog::class.java)
}
