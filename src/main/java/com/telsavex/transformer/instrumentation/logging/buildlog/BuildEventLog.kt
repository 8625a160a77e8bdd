/*
 * Records build events by name, with or without attached data; the constants are the event and
 * parameter keys that callers pass in.
 */
package com.telsavex.transformer.instrumentation.logging.buildlog

interface BuildEventLog {
    companion object {
        const val FILTERS_NUMBER = "numberOfFilters"
        const val METHOD_USAGE = "methodUsage"
        const val METHOD_USE_NAME_PARAMETER = "methodUsageName"
        const val METHOD_USE_NUMBER_PARAMETER = "methodUsageNumber"
        const val CLASS_USAGE = "classUsage"
        const val CLASS_USE_NAME_PARAMETER = "classUsageName"
        const val CLASS_USE_NUMBER_PARAMETER = "classUsageNumber"
        const val NUMBER_TRANSFORMED_JAVA_METHODS = "numberOfTransformedJavaMethods"
        const val NUMBER_TRANSFORMED_KOTLIN_METHODS = "numberOfTransformedKotlinMethods"
        const val EVENT_TIME = "eventTime"
    }

    /**
     * Records an event together with a non-null value, such as a counter from Statistics.
     */
    fun log(event: String, data: Any)
    fun log(event: String)
}
