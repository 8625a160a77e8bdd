package com.telsavex.transformer.util.transforms

/**
 * One line of a filter file: seven `|`-separated fields, the first of which is the name,
 * a class (dots or slashes) optionally followed by `::method(descriptor)`.
 */
class FilterParams(line: String) {
    val name: String

    init {
        // Kotlin split keeps trailing empty fields, so "com.x.Y||||||" has 7 fields.
        val fields = line.split("|")
        require(fields.size == FIELDS) { "Expected $FIELDS fields but found ${fields.size}" }
        name = fields[0].trim()
        require(NAME.matches(name)) { "Not a class or method name: '$name'" }
    }

    companion object {
        const val FIELDS = 7
        /**
         * The pattern is a class name, optionally followed by ::method(params). Anything may
         * follow ')', so the return type is optional.
         */
        private val NAME = "[\\w$./]+(::[\\w$<>]+\\(.*\\).*)?".toRegex()
    }
}
