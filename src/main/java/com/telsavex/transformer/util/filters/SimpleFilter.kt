/*
 * Filters classes by an exact set of names that the constructor splits into class-wide names and
 * per-method names. accept then gives null, or a method filter for the class.
 */
package com.telsavex.transformer.util.filters

import com.telsavex.transformer.instrumentation.filters.ClassFilter
import com.telsavex.transformer.instrumentation.filters.MethodFilter
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger

/**
 * Accepts the classes and methods named in a filter file: `com.x.Y` accepts every method of the class,
 * `com.x.Y::method(descriptor)` only that method.
 */
class SimpleFilter(names: Set<String>, logger: Logger) : ClassFilter {
    private val allMethods = mutableSetOf<String>()
    private val methods = mutableMapOf<String, MutableSet<String>>()

    init {
        names.forEach { name ->
            val className = name.substringBefore("::").replace('.', '/')
            if (name.contains("::")) {
                methods.getOrPut(className) { mutableSetOf() }.add(name.substringAfter("::"))
            } else {
                allMethods.add(className)
            }
        }
        logger.debug("Simple filter: ${allMethods.size} classes, ${methods.size} classes with methods")
    }

    override fun accept(className: String, superClasses: List<String>, interfaces: List<String>): MethodFilter? {
        val acceptAll = className in allMethods
        // A class in neither set gives null. A class named as a whole but without methods gets an
        // empty set.
        val classMethods = methods[className] ?: if (acceptAll) emptySet() else return null
        return object : MethodFilter {
            override fun accept(methodName: String, methodDesc: String): Boolean = acceptAll ||
                "$methodName$methodDesc" in classMethods ||
                "$methodName${methodDesc.substringBefore(')')})" in classMethods

            override fun acceptAll(): Boolean = acceptAll
        }
    }
}
