package com.telsavex.transformer.analysis

import com.telsavex.transformer.instrumentation.Field
import com.telsavex.transformer.instrumentation.Method

/**
 * Represents attributes collected from a class during analysis.
 *
 * @property className The name of the class.
 * @property superName The name of the superclass of the class.
 * @property interfaces The list of interfaces implemented by the class.
 * @property methods The list of methods defined in the class.
 * @property fields The list of fields defined within the class.
 * @property isAbstract from class attributes
 * @property isInterface from class attributes
 * @property isPlatformClass True if the class is a part of Java/Android (platform class), false otherwise.
 * @property language The language (Kotlin or Java) of the class.
 */
data class ClassAttributes(
    val className: String,
    val superName: String?,
    val interfaces: List<String>,
    val methods: List<Method>,
    val fields: List<Field>,
    val isAbstract: Boolean,
    val isInterface: Boolean,
    val isPlatformClass: Boolean,
    val language: Language
)
