/*
 * Redirects static traceBegin and traceEnd calls on com/telsavex/userflow/Trace to
 * android/os/Trace inside each method of a visited class. TraceFlowClassVisitor wraps every method
 * in a UserFlowMethodVisitor, which rewrites only those call instructions and forwards every other
 * instruction unchanged.
 */
package com.telsavex.transformer.instrumentation.visitors

import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class TraceFlowClassVisitor(classVisitor: ClassVisitor, context: Context) : ClassVisitor(Opcodes.ASM9, classVisitor) {

    private val config = context.config

    override fun visitMethod(
        access: Int,
        methodName: String,
        methodDesc: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {

        val methodVisitor: MethodVisitor =
            super.visitMethod(access, methodName, methodDesc, signature, exceptions)
        // Every method, constructors included, gets the wrapper; the filtering is done per call
        // instruction.
        return UserFlowMethodVisitor(Opcodes.ASM9, methodVisitor, access, methodName, methodDesc, config)
    }

    private class UserFlowMethodVisitor(
        api: Int,
        mv: MethodVisitor,
        access: Int,
        methodName: String,
        desc: String,
        private val config : InstrumentationConfig
    ) : AdviceAdapter(api, mv, access, methodName, desc) {

        override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
            // All three conditions must hold, so other static methods on the userflow Trace class
            // stay where they are. Name and descriptor are kept, so android/os/Trace must declare
            // a static method with that exact signature.
            if (opcode == Opcodes.INVOKESTATIC && owner == "com/telsavex/userflow/Trace" && (name == "traceBegin" || name == "traceEnd")) {
                super.visitMethodInsn(
                    opcode,
                    // Replace owner with new package
                    "android/os/Trace",
                    name,
                    descriptor,
                    isInterface
                )
            } else {
                // Calls of any other opcode, owner or name are forwarded untouched.
                super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            }
        }
    }
}
