/*
 * Makes every method named beginSection or endSection in a visited class return at once, whatever
 * its owner or descriptor, and forwards all other methods unchanged.
 */
package com.telsavex.transformer.instrumentation.visitors

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class RNSystraceClassVisitor(classVisitor: ClassVisitor) :
    ClassVisitor(Opcodes.ASM9, classVisitor) {
    override fun visitMethod(
        access: Int,
        methodName: String,
        methodDesc: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {

        val methodVisitor: MethodVisitor =
            super.visitMethod(access, methodName, methodDesc, signature, exceptions)

        return if (methodName != "beginSection" && methodName != "endSection") {
            methodVisitor
        } else RNSystraceMethodVisitor(Opcodes.ASM9, methodVisitor, access, methodName, methodDesc)
    }

    // Makes the visited method return immediately
    private class RNSystraceMethodVisitor(
        api: Int,
        mv: MethodVisitor,
        access: Int,
        methodName: String,
        desc: String
    ) : AdviceAdapter(api, mv, access, methodName, desc) {
        override fun visitCode() {
            // RETURN is emitted before the original body, which still follows but is never
            // reached. A bare RETURN fits only methods returning void.
            visitInsn(Opcodes.RETURN)
        }
    }
}
