/*
 * Sends exactly the UserFlow and Note classes of the userflow package through
 * TraceFlowClassVisitor with the shared context.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.filters.MethodFilter
import com.telsavex.transformer.instrumentation.visitors.TraceFlowClassVisitor
import org.objectweb.asm.ClassVisitor

class TraceClassInjector(private val context : Context) : ClassInjector {

    override fun createClassVisitor(cv: ClassVisitor, methodFilter: MethodFilter): ClassVisitor {
        // The method filter is not passed on; the visitor receives only the next visitor and the
        // context.
        return TraceFlowClassVisitor(cv,  context)
    }

    override fun accept(
        className: String,
        superName: String?,
        interfaces: List<String>,
        bytecode: ByteArray
    ): Boolean =
        className == "com/telsavex/userflow/UserFlow"
                || className == "com/telsavex/userflow/Note"
}
