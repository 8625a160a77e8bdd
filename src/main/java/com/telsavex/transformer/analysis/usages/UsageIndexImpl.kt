/*
 * Records call relations between methods in two indexes grouped by class name: map goes from a
 * called method to its callers, and inverseMap goes from a caller to the methods it calls. add
 * also files each call under the matching method in every superclass and interface found by the
 * BaseAnalyzer, so a call made through a subtype is found when querying the supertype's
 * declaration. Queries walk these indexes transitively and return every method reachable through
 * chains of usages.
 */
package com.telsavex.transformer.analysis.usages

import com.telsavex.transformer.analysis.analyzers.BaseAnalyzer
import com.telsavex.transformer.instrumentation.Method

class UsageIndexImpl(private val baseAnalyzer: BaseAnalyzer) : UsageIndex {
    private val map = mutableMapOf<String, MutableMap<Method, HashSet<Method>>>()
    private val inverseMap = mutableMapOf<String, MutableMap<Method, HashSet<Method>>>()

    override fun add(method: Method, usedBy: Method) {
        val superClassesAndInterfaces =
            baseAnalyzer.getSuperClassesRecursively(method.className) +
                    baseAnalyzer.getFullClassInterfacesRecursively(method.className)

        // Also record the usage against the matching declaration in each supertype
        superClassesAndInterfaces.forEach {
            baseAnalyzer.getClassAttributes(it)?.let { attr ->
                val foundMethod = attr.methods.firstOrNull {
                    (it.methodName == method.methodName && it.methodDesc == method.methodDesc)
                            || (attr.isInterface && method.methodName == "<init>")
                } ?: return@let
                addMethod(foundMethod, usedBy)
                addMethodInverse(foundMethod, usedBy)
            }
        }
        addMethod(method, usedBy)
        addMethodInverse(method, usedBy)
    }

    private fun addMethod(method: Method, usedBy: Method) {
        map.getOrPut(method.className) { mutableMapOf() }
            .getOrPut(method) { HashSet() }.add(usedBy)
    }

    private fun addMethodInverse(method: Method, usedBy: Method) {
        inverseMap.getOrPut(usedBy.className) { mutableMapOf() }
            .getOrPut(usedBy) { HashSet() }.add(method)
    }

    private fun findUsagesInMap(curMap: Map<String, MutableMap<Method, HashSet<Method>>>, method: Method): Set<Method> {
        val acc = HashSet<Method>()
        traverseMethod(curMap, acc, method)
        return acc
    }

    private fun findUsagesInMap(curMap: Map<String, MutableMap<Method, HashSet<Method>>>, className: String): Set<Method> {
        val acc = HashSet<Method>()
        traverseClass(curMap, acc, className)
        return acc
    }

    /**
     * The search is transitive: if B calls A and C calls B, the usages of A are B and C.
     */
    override fun findUsagesOf(method: Method): Set<Method> {
        return findUsagesInMap(map, method)
    }

    override fun findUsagesOf(className: String): Set<Method> {
        return findUsagesInMap(map, className)
    }

    override fun findUsagesBy(method: Method): Set<Method> {
        return findUsagesInMap(inverseMap, method)
    }

    override fun findUsagesBy(className: String, prefix: Boolean): Set<Method> {
        // With prefix, every caller class whose name starts with className is queried, so "com/a/"
        // matches "com/a/B" and "com/a/c/D", and their results are unioned.
        return (if (prefix)
            inverseMap.keys.filter { it.startsWith(className) }
        else
            listOf(className))
            .map { findUsagesInMap(inverseMap, it) }
            .fold(emptySet<Method>()) { x, y -> x + y }
    }

    private fun traverseMethod(
        curMap: Map<String, MutableMap<Method, HashSet<Method>>>,
        acc: HashSet<Method>,
        method: Method
    ) {
        // An unknown method yields nothing, and only methods not yet in acc are recursed into, so
        // cycles such as mutual recursion end instead of looping.
        curMap[method.className]?.get(method)?.let { methodSet ->
            val diff = methodSet.minus(acc)
            acc.addAll(diff)
            diff.forEach { traverseMethod(curMap, acc, it) }
        }
    }

    private fun traverseClass(
        curMap: Map<String, MutableMap<Method, HashSet<Method>>>,
        acc: HashSet<Method>,
        className: String
    ) {
        // Takes every method in the class's value sets and recurses into the class of each newly
        // seen one, so the result grows class by class while acc prevents repeats.
        curMap[className]?.let { methodMap ->
            methodMap.values.flatten().toSet().forEach {
                if (!acc.contains(it)) {
                    acc.add(it)
                    traverseClass(curMap, acc, it.className)
                }
            }
        }
    }
}
