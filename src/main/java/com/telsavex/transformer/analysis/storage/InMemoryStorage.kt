/*
 * Keeps class attributes in a mutable map keyed by class name, so each name has at most one entry,
 * and putting attributes under a name already stored replaces the old entry.
 */
package com.telsavex.transformer.analysis.storage

import com.telsavex.transformer.analysis.ClassAttributes

class InMemoryStorage : Storage {
    private val classAttributesMap: MutableMap<String, ClassAttributes> = mutableMapOf()

    override fun getClassAttributes(className: String): ClassAttributes? {
        return classAttributesMap[className]
    }

    override fun putClassAttributes(attributes: ClassAttributes) {
        classAttributesMap[attributes.className] = attributes
    }

    override fun removeClassAttributes(className: String) {
        classAttributesMap.remove(className)
    }

    override fun clear() {
        classAttributesMap.clear()
    }

    override fun contains(className: String): Boolean {
        return classAttributesMap.containsKey(className)
    }

    /**
     * Iteration yields one entry per stored class name, in insertion order, since mutableMapOf
     * preserves it.
     */
    override fun iterator(): Iterator<ClassAttributes> {
        return classAttributesMap.values.iterator()
    }
}
