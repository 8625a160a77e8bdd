/*
 * Build settings for the location map; traceFormat picks a format name, and legacy takes
 * precedence over mixed mode.
 */
package com.telsavex.transformer.instrumentation.location

data class LocationMapSettings(
    val buildId: String,
    val useMixedMode: Boolean,
    val legacy: Boolean
) {
    fun traceFormat(): String {
        if(legacy) return "legacy"
        if(useMixedMode) return "mixed"
        return "obfuscated"
    }
}
