/*
 * Tags a class as Java or Kotlin, each with a lowercase name string.
 */
package com.telsavex.transformer.analysis

enum class Language(val language: String) {
    JAVA("java"),
    KOTLIN("kotlin")
}
