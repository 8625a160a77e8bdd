/*
 * Pairs a Method matcher with an Int-keyed map of nullable strings, empty by default.
 */
package com.telsavex.transformer.instrumentation.logging.special

import com.telsavex.transformer.instrumentation.Method

open class ArgsLogger(
    val method: Method,
    val expansionMap: Map<Int, String?> = mapOf(),
)
