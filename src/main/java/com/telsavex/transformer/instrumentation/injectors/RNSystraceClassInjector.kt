/*
 * Applies RNSystraceClassVisitor to the com/facebook/systrace/Systrace class only, matched by
 * exact internal name.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.transformer.instrumentation.filters.MethodFilter
import com.telsavex.transformer.instrumentation.visitors.RNSystraceClassVisitor
import org.objectweb.asm.ClassVisitor

class RNSystraceClassInjector : ClassInjector {
    override fun createClassVisitor(cv: ClassVisitor, methodFilter: MethodFilter): ClassVisitor {
        // Neither the method filter nor a context is passed; the visitor only wraps the next
        // visitor in the chain.
        return RNSystraceClassVisitor(cv)
    }

    override fun accept(
        className: String,
        superName: String?,
        interfaces: List<String>,
        bytecode: ByteArray
    ): Boolean {
        return className == "com/facebook/systrace/Systrace"
    }
}
