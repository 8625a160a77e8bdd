/*
 * Records the internal name of each visited class and gives subclasses a shared methodsToPin list
 * to fill while the class is read.
 */
package com.telsavex.transformer.analysis.visitors

import com.telsavex.transformer.instrumentation.Method
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes

abstract class BaseClassVisitor(cv: ClassVisitor) : ClassVisitor(Opcodes.ASM9, cv) {
    /**
     * Set only in visit, so reading it before the class header arrives throws.
     */
    lateinit var className: String

    val methodsToPin = mutableListOf<Method>()
    override fun visit(
        version: Int,
        access: Int,
        name: String,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        className = name
        super.visit(version, access, name, signature, superName, interfaces)
    }
}
