/*
 * Routes Kotlin-compiled classes through KotlinClassVisitor with the chain's method filter, except
 * for a fixed set of the library's own classes.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.filters.MethodFilter
import com.telsavex.transformer.instrumentation.isKotlinBytecode
import com.telsavex.transformer.instrumentation.visitors.KotlinClassVisitor
import org.objectweb.asm.ClassVisitor

class KotlinClassInjector (private val context : Context): ClassInjector {
    override fun createClassVisitor(cv: ClassVisitor, methodFilter: MethodFilter): ClassVisitor {
        return KotlinClassVisitor(cv, methodFilter, context)
    }

    override fun accept(
        className: String,
        superName: String?,
        interfaces: List<String>,
        bytecode: ByteArray
    ): Boolean {

        // Prefix checks exclude whole families of classes, so the PSTrace prefix also drops
        // PSTraceKt and the userflow prefix drops UserFlow and Note, which the PSTrace and trace
        // injectors handle instead. The equality checks exclude only that exact name, and the
        // androidutil prefix matches the Java injector's exclusion.
        return bytecode.isKotlinBytecode()
                && !className.startsWith("com/telsavex/transformer/module/PSTrace")
                && !className.startsWith("com/telsavex/userflow")
                && className != "com/telsavex/transformer/module/IDObject"
                && className != "com/telsavex/transformer/module/Trace"
                && className != "com/telsavex/transformer/module/FrameCounter"
                && className != "com/telsavex/transformer/module/UserSession"
                && !className.startsWith("com/telsavex/transformer/module/PSHandler")
                && !className.startsWith("com/telsavex/androidutil")
    }
}
