/*
 * Scans a class with ASM, collects into methodsToPin the methods that should be kept, and logs
 * each decision. visit stores the class name first, because every later check reads it.
 * visitMethod then runs each declared method through the analyzer's platform-accessibility test
 * and wraps that method's visitor in SimpleMethodVisitor. The wrapper inspects each call
 * instruction: constructing a Runnable or Callable pins the calling method. A LambdaMetafactory
 * invokedynamic that produces one pins both the caller and the lambda's implementation method.
 * Instructions are forwarded to the next visitor before they are inspected and are not altered.
 */
package com.telsavex.transformer.analysis.visitors

import com.telsavex.transformer.analysis.analyzers.BaseAnalyzer
import com.telsavex.transformer.instrumentation.Method
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class FilterClassVisitor(cv: ClassVisitor,
    private val analyzer: BaseAnalyzer,
    private val logger: Logger) : BaseClassVisitor(cv) {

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

    /**
     * The delegate visitor is obtained first so the method still passes down the chain, and the
     * returned wrapper sees every instruction of its body.
     */
    override fun visitMethod(
        access: Int,
        name: String,
        desc: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        val mv = super.visitMethod(access, name, desc, signature, exceptions)
        addProbablyPlatform(name, desc)
        return SimpleMethodVisitor(mv, access, name, desc)
    }

    /**
     * A method the analyzer reports as accessible from the platform is pinned unless its class
     * starts with androidx/, so a method of androidx/core/Foo is never pinned here even when
     * accessible.
     */
    private fun addProbablyPlatform(name: String, methodDesc: String) {
        val m = Method(className, name, methodDesc)
        if (analyzer.isAccessibleFromPlatform(m)) {
            if (!className.startsWith("androidx/")) {
                methodsToPin += m
                logger.info("PSLogs: pinned probably platform's method $className::$name$methodDesc")
            }
        }
    }

    /**
     * Uses the outer visitor's className, so each Method it records pairs the visited class with
     * this method's name and the descriptor held in AdviceAdapter's methodDesc.
     */
    private inner class SimpleMethodVisitor(
        mv: MethodVisitor,
        access: Int,
        val methodName: String,
        desc: String
    ) : AdviceAdapter(Opcodes.ASM9, mv, access, methodName, desc) {
        override fun visitMethodInsn(
            opcode: Int,
            owner: String,
            name: String,
            desc: String,
            isInterface: Boolean
        ) {
            super.visitMethodInsn(opcode, owner, name, desc, isInterface)

            // Calls made inside run or call of a Runnable or Callable class are only logged, not
            // pinned.
            if (analyzer.isClassImplementsRunnable(className) && methodName == "run") {
                logger.info("PSLogs: NOT pinned usage in :RUN run $owner::$name$desc")
            }

            if (analyzer.isClassImplementsCallable(className) && methodName == "call") {
                logger.info("PSLogs: NOT pinned usage in :CALL call $owner::$name$desc")
            }

            // A constructor call on a Runnable class (and, below, a Callable class) pins the
            // enclosing method, not the constructor; an owner matching both adds the same Method
            // twice.
            if (analyzer.isClassImplementsRunnable(owner) && name == "<init>") {
                logger.info("PSLogs: pinned caller for :RUN <init> $className::$methodName$methodDesc")
                methodsToPin += Method(className, methodName, methodDesc)
            }

            if (analyzer.isClassImplementsCallable(owner) && name == "<init>") {
                logger.info("PSLogs: pinned caller for :CALL <init> $className::$methodName$methodDesc")
                methodsToPin += Method(className, methodName, methodDesc)
            }
        }

        override fun visitInvokeDynamicInsn(
            name: String?,
            desc: String?,
            bootstrapMethodHandle: Handle?,
            vararg bootstrapMethodArguments: Any?
        ) {
            super.visitInvokeDynamicInsn(name, desc, bootstrapMethodHandle, *bootstrapMethodArguments)
            // when new Runnable are created
            // find run() methods for it



            if (bootstrapMethodHandle == null || bootstrapMethodHandle.owner != "java/lang/invoke/LambdaMetafactory") {
                // Only lambda bootstraps are handled, and other invokedynamic uses such as string
                // concatenation pass through untouched.
                return
            }

            // For a lambda like () -> work() in method m of class A, the invokedynamic is named
            // run and its descriptor ends with )Ljava/lang/Runnable;, with any captured values as
            // leading parameters, which is why endsWith is used; A::m is then pinned.
            if (name == "run" && desc?.endsWith(")Ljava/lang/Runnable;") == true) {
                methodsToPin += Method(className, methodName, methodDesc)
                // In LambdaMetafactory's bootstrap argument layout, index 1 is the implementation
                // method handle, such as a synthetic lambda body or a method-reference target.
                val m = bootstrapMethodArguments[1] as Handle
                methodsToPin += Method(m.owner, m.name, m.desc)
                logger.info("PSLogs: pinned caller for dynamic :RUN $className::$methodName$methodDesc")
                logger.info("PSLogs: pinned used as dynamic :RUN ${m.owner}::${m.name}${m.desc}")
                return
            }
            // Same handling as the Runnable case, for lambdas implementing Callable.call.
            if (name == "call" && desc?.endsWith(")Ljava/util/concurrent/Callable;") == true) {
                methodsToPin += Method(className, methodName, methodDesc)
                val m = bootstrapMethodArguments[1] as Handle
                methodsToPin += Method(m.owner, m.name, m.desc)
                logger.info("PSLogs: pinned caller for dynamic :CALL $className::$methodName$methodDesc")
                logger.info("PSLogs: pinned used as dynamic :CALL ${m.owner}::${m.name}${m.desc}")
                return
            }
        }
    }

}
