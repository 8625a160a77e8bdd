/*
 * Merges the method filters of every added child filter into one.
 */
package com.telsavex.transformer.instrumentation.filters

class ComposableClassFilterChain : ClassFilter {
    private val children = mutableListOf<ClassFilter>()

    fun add(child: ClassFilter) {
        children.add(child)
    }

    override fun accept(
        className: String,
        superClasses: List<String>,
        interfaces: List<String>
    ): MethodFilter? {
        // Children that reject the class return null and are dropped; a null result means no child
        // accepted it.
        val filters = children.mapNotNull { it.accept(className, superClasses, interfaces) }
        if (filters.isEmpty()) return null
        // Combines the method filters using MethodFilter's plus operator, in the order the
        // children were added.
        return filters.reduce { acc, each -> acc + each }
    }
}
