/*
 * Defines a store of class attributes that is looked up by class name and can also be iterated
 * over all its entries.
 */
package com.telsavex.transformer.analysis.storage

import com.telsavex.transformer.analysis.ClassAttributes

interface Storage : Iterable<ClassAttributes> {
    fun putClassAttributes(attributes: ClassAttributes)
    fun getClassAttributes(className: String): ClassAttributes?
    fun putAll(storage: Storage) {
        // Copies each entry of the other storage one at a time through putClassAttributes.
        storage.forEach { putClassAttributes(it) }
    }

    fun removeClassAttributes(className: String)
    fun clear()
    fun contains(className: String): Boolean
}
