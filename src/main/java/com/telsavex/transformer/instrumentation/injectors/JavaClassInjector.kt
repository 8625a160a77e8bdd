/*
 * Routes classes not detected as Kotlin bytecode through JavaClassVisitor, handing it the chain's
 * method filter and the shared context.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.filters.MethodFilter
import com.telsavex.transformer.instrumentation.isKotlinBytecode
import com.telsavex.transformer.instrumentation.visitors.JavaClassVisitor
import org.objectweb.asm.ClassVisitor

class JavaClassInjector (private val context : Context): ClassInjector {
    override fun createClassVisitor(cv: ClassVisitor, methodFilter: MethodFilter): ClassVisitor {
        return JavaClassVisitor(cv, methodFilter, context)
    }

    override fun accept(
        className: String,
        superName: String?,
        interfaces: List<String>,
        bytecode: ByteArray
    ): Boolean {

        // Classes under the com/telsavex/androidutil prefix are skipped here, as they are by the
        // Kotlin injector, so neither language's visitor rewrites them.
        return !bytecode.isKotlinBytecode()
                && !className.startsWith("com/telsavex/androidutil")
    }
}
