/*
 * Matches classes against a glob with an optional "::method" part, and checks their supertypes.
 * The glob becomes a regex through ordered replacements. Dots turn into slashes before '*' expands
 * to '.*', and '$' is escaped before '~' inserts its own escaped '$'. accept returns a
 * MethodFilter only when the class name matches.
 */
package com.telsavex.transformer.instrumentation.filters

class GlobFilter(private val pattern: String, extend: List<String> = listOf(), doNotExtend: List<String> = listOf()) :
    ClassFilter {
    /**
     * Dotted names are converted to slash form, such as java/lang/Object, to compare with the
     * supertype lists.
     */
    internal val forbiddenTypes: List<String> = doNotExtend.map { it.replace('.', '/') }
    internal val requiredTypes: List<String> = extend.map { it.replace('.', '/') }


    // Glob to regex: '*' is any sequence, '?' any char, '~' an optional nested-class suffix
    private val regexPattern = pattern
        .replace(".", "/")
        .replace("(", "\\(")
        .replace(")", "\\)")
        .replace("$", "\\$")
        .replace("*", ".*")
        .replace("?", ".")
        .replace("-", "\\-")
        .replace("~", "(|\\\$.*)")

    val classRegex: Regex
    val methodRegex: Regex?


    init {
        // "class::method" - the method part is optional
        val splitPattern = regexPattern.split("::").map { Regex(it) }
        // For "com.a.*::get*", the class regex is "com/a/.*" and the method regex is "get.*".
        // Without "::", methodRegex is null.
        classRegex = splitPattern[0]
        methodRegex = splitPattern.getOrNull(1)
    }

    override fun accept(
        className: String,
        superClasses: List<String>,
        interfaces: List<String>
    ): MethodFilter? {
        if (!classRegex.matches(className)) return null
        // Interfaces and superclasses are checked together as one list.
        val combinedSuper = interfaces.toMutableList()
        combinedSuper.addAll(superClasses)
        // Every required type must be present, and no forbidden type may be present.
        if (!combinedSuper.containsAll(requiredTypes)) return null
        if (forbiddenTypes.any { it in combinedSuper }) return null

        return object : MethodFilter {
            override fun accept(methodName: String, methodDesc: String): Boolean {
                if (acceptAll()) return true

                // Cuts the return type off the descriptor, so "(I)V" becomes "(I)". The regex then
                // sees names like "foo(I)".
                val params = methodDesc.substring(0, methodDesc.indexOf(")") + 1)

                val pattern = "$methodName$params"
                // methodRegex is non-null here, because when it is null acceptAll returns true
                // above.
                return methodRegex!!.matches(pattern)
            }

            override fun acceptAll(): Boolean = methodRegex == null
        }
    }

    /**
     * Renders forms such as "pattern;+a/B,-c/D".
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(pattern)
        if (requiredTypes.isNotEmpty() || forbiddenTypes.isNotEmpty()) {
            sb.append(';')
            join(requiredTypes, sb, '+')
            if (forbiddenTypes.isNotEmpty()) {
                sb.append(',')
                join(forbiddenTypes, sb, '-')
            }
        }
        return sb.toString()

    }

    /**
     * Compares the regex form, not the raw pattern, so "a.b" and "a/b" are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GlobFilter

        if (forbiddenTypes != other.forbiddenTypes) return false
        if (requiredTypes != other.requiredTypes) return false
        if (regexPattern != other.regexPattern) return false

        return true
    }

    override fun hashCode(): Int {
        var result = forbiddenTypes.hashCode()
        result = 31 * result + requiredTypes.hashCode()
        result = 31 * result + regexPattern.hashCode()
        return result
    }

    private fun join(
        items: List<String>,
        sb: StringBuilder,
        mark: Char
    ) {
        // Prefixes each item with the mark and separates items with commas.
        items.forEachIndexed { index, s ->
            sb.append(mark)
            sb.append(s)
            if (index < items.size - 1) sb.append(',')
        }
    }


}
