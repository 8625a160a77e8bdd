/*
 * Serves as the base for the ASM class visitors of the instrumentation pass. It records the name
 * of the class being visited and gives subclasses the context's config, analyzer and logger, plus
 * hierarchy checks answered by the analyzer. className is lateinit and set only in visit, so visit
 * must run before anything that reads it. The constants name the injected parent-trace-id field
 * and the suffixes that mark Runnable and Callable class names.
 */
package com.telsavex.transformer.instrumentation.visitors

import com.telsavex.transformer.analysis.ClassAttributes
import com.telsavex.transformer.analysis.analyzers.BaseAnalyzer
import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.filters.MethodFilter
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes

abstract class ClassVisitorBase(
    classVisitor: ClassVisitor,
    val methodFilter: MethodFilter,
    protected val context: Context
) : ClassVisitor(Opcodes.ASM9, classVisitor) {
    companion object {
        const val PARENT_TRACE_ID_FIELD = "\$parentTraceId"
        const val RUNNABLE_SUFFIX = ":RUN"
        const val CALLABLE_SUFFIX = ":CALL"
    }

    protected lateinit var className: String

    protected val config: InstrumentationConfig = context.config
    protected val analyzer: BaseAnalyzer = context.analyzer
    protected val logger: Logger = context.logger

    override fun visit(
        version: Int,
        access: Int,
        className: String,
        signature: String?,
        superName: String?,
        interfaces: Array<String>?
    ) {
        this.className = className
        super.visit(version, access, className, signature, superName, interfaces)
    }

    protected fun isPlatformClass(className: String): Boolean {
        val classAttributes: ClassAttributes? = analyzer.getClassAttributes(className)
        // A class the analyzer has no attributes for counts as a platform class.
        return classAttributes?.isPlatformClass ?: true
    }

    protected fun isSuperclass(owner: String): Boolean {
        // Checks only the direct superclass, and answers false for a class the analyzer doesn't
        // know.
        val classAttributes = analyzer.getClassAttributes(className) ?: return false
        return classAttributes.superName == owner
    }

    protected fun isInterface(access: Int) = access and Opcodes.ACC_INTERFACE != 0
}
