/*
 * Identifies a field by owning class, name and type, compared by value.
 */
package com.telsavex.transformer.instrumentation

data class Field(val className: String, val name: String, val type: String)
