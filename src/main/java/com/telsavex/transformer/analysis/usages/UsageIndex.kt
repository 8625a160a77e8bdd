/*
 * Declares a record of which methods call which, queried either by the called method or class, or
 * by the calling method or class.
 */
package com.telsavex.transformer.analysis.usages

import com.telsavex.transformer.instrumentation.Method

interface UsageIndex {
    fun add(method: Method, usedBy: Method)

    fun findUsagesOf(method: Method): Set<Method>

    fun findUsagesOf(className: String): Set<Method>

    fun findUsagesBy(method: Method): Set<Method>

    fun findUsagesBy(className: String, prefix: Boolean = false): Set<Method>
}
