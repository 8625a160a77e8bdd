/*
 * Passes a class through an ASM visitor chain unchanged while recording, for each method call
 * instruction, that the called method is used by the method containing the call. The class name
 * captured in visit is read by every method visitor, so visit must run before visitMethod, which
 * ASM's visiting order ensures.
 */
package com.telsavex.transformer.analysis.usages

import com.telsavex.transformer.instrumentation.Method
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class CollectUsagesClassVisitor(cv: ClassVisitor, private val usageIndex: UsageIndex) : ClassVisitor(Opcodes.ASM9, cv) {
    private lateinit var className: String

    override fun visit(
        version: Int,
        access: Int,
        className: String,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        this.className = className
        super.visit(version, access, className, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        methodName: String,
        methodDesc: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        val mv = super.visitMethod(access, methodName, methodDesc, signature, exceptions)
        // The wrapper still forwards every instruction to the downstream visitor after recording
        // it.
        return UsageMethodVisitor(mv, access, methodName, methodDesc)
    }

    private inner class UsageMethodVisitor(
        mv: MethodVisitor,
        access: Int,
        val methodName: String,
        methodDesc: String
    ) :
        AdviceAdapter(Opcodes.ASM9, mv, access, methodName, methodDesc) {

        override fun visitMethodInsn(
            opcode: Int,
            owner: String,
            name: String,
            descriptor: String,
            isInterface: Boolean
        ) {
            // The callee, built from the instruction's owner, name and descriptor, is stored as
            // the used method, and the enclosing method is stored as its user.
            usageIndex.add(
                Method(owner, name, descriptor),
                Method(className, methodName, methodDesc)
            )
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
        }
    }
}
