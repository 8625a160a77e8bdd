/*
 * Combines three lists of class filters into one method filter for a class, and returns null when
 * the class is not accepted. Pinned filters always win, a matching include filter is otherwise
 * required, and any matching exclude filter then removes the method.
 */
package com.telsavex.transformer.instrumentation.filters

open class IncludeExcludeFilter(
    val include: MutableList<ClassFilter> = mutableListOf(),
    val exclude: MutableList<ClassFilter> = mutableListOf(),
    val pinned: MutableList<ClassFilter> = mutableListOf()
) : ClassFilter {
    override fun accept(
        className: String,
        superClasses: List<String>,
        interfaces: List<String>
    ): MethodFilter? {
        // Every pinned filter that accepts the class is merged with MethodFilter.plus; the result
        // is null when none accepts it.
        val pinnedMethods = pinned.mapNotNull { it.accept(className, superClasses, interfaces) }
            .reduceOrNull { acc, methodFilter -> acc + methodFilter }
        // If no include filter accepts the class, only pinned methods remain, so the result is
        // null when nothing is pinned either.
        val includeMethods = include.mapNotNull { it.accept(className, superClasses, interfaces) }.reduceOrNull { acc, methodFilter -> acc + methodFilter} ?: return pinnedMethods
        val excludeMethods = exclude.mapNotNull { it.accept(className, superClasses, interfaces) }
        // No exclude filter applies to this class, so the pinned and included methods are simply
        // united.
        if (excludeMethods.isEmpty()) return pinnedMethods?.plus(includeMethods) ?: includeMethods

        // An exclude matching every method leaves nothing unless some methods are pinned
        val acceptAllSome = excludeMethods.firstOrNull { it.acceptAll() }
        if (acceptAllSome != null && pinnedMethods == null) return null

        return object : MethodFilter {
            override fun accept(methodName: String, methodDesc: String): Boolean {
                // Pinned methods skip both the include and exclude checks, so a method that is
                // both excluded and pinned is still accepted.
                if (pinnedMethods?.accept(methodName, methodDesc) == true) return true
                if (!includeMethods.accept(methodName, methodDesc)) return false
                val excluded = excludeMethods.firstOrNull { it.accept(methodName, methodDesc) }
                return  excluded == null
            }

            override fun acceptAll(): Boolean {
                return false
            }
        }
    }

}
