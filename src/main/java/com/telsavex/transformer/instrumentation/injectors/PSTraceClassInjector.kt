/*
 * Sends exactly the PSTrace and PSTraceKt classes through PSTraceClassVisitor, matching by name
 * whether or not the bytes are Kotlin.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.filters.MethodFilter
import com.telsavex.transformer.instrumentation.visitors.PSTraceClassVisitor
import org.objectweb.asm.ClassVisitor

class PSTraceClassInjector  (private val context : Context): ClassInjector {
    override fun createClassVisitor(cv: ClassVisitor, methodFilter: MethodFilter): ClassVisitor {
        // The method filter is not passed on, so the visitor gets only the next visitor and the
        // context.
        return PSTraceClassVisitor(cv, context)
    }

    override fun accept(
        className: String,
        superName: String?,
        interfaces: List<String>,
        bytecode: ByteArray
    ): Boolean {

        return className == "com/telsavex/transformer/module/PSTrace"
                || className == "com/telsavex/transformer/module/PSTraceKt"
    }
}
