/*
 * Hands out sequential integer ids for method-and-line locations and writes the id table to a text
 * file headed by a build id.
 */
package com.telsavex.transformer.instrumentation.location

import com.telsavex.transformer.instrumentation.Method

import java.io.File

object LocationMap {


    /**
     * A location's id is its index in this list. Entries are never removed, so ids stay stable,
     * and adding the same location twice gives it a second id.
     */
    private val locationMap = mutableListOf<Location>()

    private fun nextLocationId(location: Location) : Int {
        // The size is read before the add, so the first id is 0 and the second is 1.
        val currentIndex = locationMap.count()
        locationMap.add(location)
        return currentIndex
    }

    fun nextLocationId(
        className: String,
        methodName: String,
        methodDesc: String,
        lineNumber: Int,
    ) : Int {
        val location = Location(
            Method(className, methodName, methodDesc), lineNumber
        )
        return nextLocationId(location)
    }

    fun save(path: String, buildId: String) {

        // The file holds the build id line, then one "id,class,method,desc,line" line per entry,
        // for example "0,A,run,()V,12".
        val complete = buildString {
            appendLine(buildId)
            locationMap.forEachIndexed { index, location ->
                appendLine("$index,${location.method.className},${location.method.methodName},${location.method.methodDesc},${location.lineNumber}")
            }
        }
        val file = File(path)
        if(!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        file.writeText(complete)
    }

    fun getLocation(id: Int): Location {
        // Throws IndexOutOfBoundsException for an id that was never issued.
        return locationMap[id]
    }

    fun getIds(): Iterable<Int> {
        return locationMap.indices
    }
}
