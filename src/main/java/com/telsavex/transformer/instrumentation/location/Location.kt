/*
 * Pairs a method with a line number to identify one instrumented source location.
 */
package com.telsavex.transformer.instrumentation.location

import com.telsavex.transformer.instrumentation.Method

data class Location(val method: Method, val lineNumber: Int) {
}
