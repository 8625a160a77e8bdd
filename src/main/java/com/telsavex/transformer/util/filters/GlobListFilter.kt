/*
 * Combines glob filters into one class filter: a class is accepted when any glob accepts it, with
 * their method filters joined by plus, and gives null when none does.
 */
package com.telsavex.transformer.util.filters

import com.telsavex.transformer.instrumentation.filters.ClassFilter
import com.telsavex.transformer.instrumentation.filters.GlobFilter
import com.telsavex.transformer.instrumentation.filters.MethodFilter

class GlobListFilter(private val filters: List<GlobFilter>) : ClassFilter {
    override fun accept(className: String, superClasses: List<String>, interfaces: List<String>): MethodFilter? =
        filters.mapNotNull { it.accept(className, superClasses, interfaces) }.reduceOrNull { acc, each -> acc + each }
}
