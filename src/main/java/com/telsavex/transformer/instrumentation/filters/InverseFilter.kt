/*
 * Inverts another class filter. A class it rejects gets a filter accepting every method, and a
 * class whose every method it accepts is rejected. Otherwise each method's answer is negated.
 */
package com.telsavex.transformer.instrumentation.filters

class InverseFilter(private val classFilter: ClassFilter) : ClassFilter {
    override fun accept(
        className: String,
        superClasses: List<String>,
        interfaces: List<String>
    ): MethodFilter? {
        val methodFilter = classFilter.accept(className, superClasses, interfaces)
        if (methodFilter == null) {
            return object : MethodFilter {
                override fun accept(methodName: String, methodDesc: String): Boolean {
                    return true
                }

                override fun acceptAll(): Boolean {
                    return true
                }
            }
        }
        // Negating an accept-all filter would accept no method, so the class is rejected outright
        // with null.
        if (methodFilter.acceptAll()) return null
        return object : MethodFilter {
            override fun accept(methodName: String, methodDesc: String): Boolean {
                return !methodFilter.accept(methodName, methodDesc)
            }

            override fun acceptAll(): Boolean {
                return false
            }
        }
    }
}
