/*
 * Decides per class, from its name, supertypes and bytes, whether an injector applies, and
 * supplies the visitor that rewrites it.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.transformer.instrumentation.filters.MethodFilter
import org.objectweb.asm.ClassVisitor

interface ClassInjector {
    fun createClassVisitor(cv: ClassVisitor, methodFilter: MethodFilter) : ClassVisitor
    fun accept(className: String, superName: String?, interfaces: List<String>, bytecode: ByteArray): Boolean
}
