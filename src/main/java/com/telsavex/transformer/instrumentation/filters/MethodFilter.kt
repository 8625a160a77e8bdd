/*
 * Matches methods by name and descriptor, and acceptAll marks filters that match every method so
 * callers can short-circuit.
 */
package com.telsavex.transformer.instrumentation.filters

interface MethodFilter {
    fun accept(methodName: String, methodDesc: String): Boolean
    fun acceptAll(): Boolean

    /**
     * Unites two filters: if either accepts all, the result accepts all, and otherwise a method
     * passes when either side accepts it.
     */
    operator fun plus(other: MethodFilter): MethodFilter {
        if (this.acceptAll() || other.acceptAll()) {
            return object : MethodFilter {
                override fun accept(methodName: String, methodDesc: String): Boolean {
                    return true
                }

                override fun acceptAll(): Boolean {
                    return true
                }
            }
        }
        // Keeps the outer filter, since this inside the anonymous object refers to the new object.
        val self = this
        return object : MethodFilter {
            override fun accept(methodName: String, methodDesc: String): Boolean {
                return self.accept(methodName, methodDesc) || other.accept(methodName, methodDesc)
            }

            override fun acceptAll(): Boolean {
                return false
            }
        }
    }
}
