/*
 * An ArgsLogger whose map is always empty, adding optional positions and log method name plus
 * object, static and result flags.
 */
package com.telsavex.transformer.instrumentation.logging.special

import com.telsavex.transformer.instrumentation.Method

class SpecialLogger(
    method: Method,
    val positions: List<Int>? = null,
    val logMethod: String? = null,
    val logObj: Boolean = false,
    val static: Boolean = false,
    val logResult: Boolean = false,
): ArgsLogger(method, mapOf()) {

}
