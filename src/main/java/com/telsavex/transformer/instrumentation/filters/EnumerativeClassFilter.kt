/*
 * Selects exactly the listed methods by grouping them by owning class. Classes not in the list are
 * rejected, and the method check is an exact lookup.
 */
package com.telsavex.transformer.instrumentation.filters

import com.telsavex.transformer.instrumentation.Method

class EnumerativeClassFilter(methods: Set<Method>) : ClassFilter {
    private val map = mutableMapOf<String, MutableSet<Method>>()

    init {
        methods.forEach {
            // Groups the methods by class so accept is a single map lookup.
            map.getOrPut(it.className) { mutableSetOf() }.add(it)
        }
    }

    override fun accept(className: String, superClasses: List<String>, interfaces: List<String>): MethodFilter? {
        return map[className]?.let { EnumerativeMethodFilter(className, it) }
    }

    class EnumerativeMethodFilter(
        val className: String,
        val methods: Set<Method>
    ) : MethodFilter {
        override fun accept(methodName: String, methodDesc: String): Boolean {
            // Builds a Method from this class's name plus the name and descriptor, and checks it
            // against the set.
            return methods.contains(Method(className, methodName, methodDesc))
        }

        /**
         * Never accepts everything; each method must be listed.
         */
        override fun acceptAll(): Boolean = false
    }
}
