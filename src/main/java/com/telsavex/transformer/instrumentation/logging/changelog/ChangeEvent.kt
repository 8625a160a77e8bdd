/*
 * Records one change to a class method with named details and prints it as a comma-separated line:
 * class, method, visitor class, then key=value pairs in insertion order.
 */
package com.telsavex.transformer.instrumentation.logging.changelog

class ChangeEvent(
    val className: String,
    val methodName: String,
    private val visitorClass: String
) {
    private val details = mutableMapOf<String, Any?>()

    fun add(name: String, value: Any?): ChangeEvent {
        details[name] = value
        return this
    }

    override fun toString(): String {
        return (listOf(className, methodName, visitorClass) + details.map { "${it.key}=${it.value}" })
            .joinToString(",")
    }
}
