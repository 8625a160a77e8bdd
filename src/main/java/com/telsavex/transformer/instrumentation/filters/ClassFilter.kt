/*
 * Decides per class, from its name and supertypes, which methods are selected.
 */
package com.telsavex.transformer.instrumentation.filters

interface ClassFilter {
    fun accept(className: String, superClasses: List<String>, interfaces: List<String>): MethodFilter?
}
