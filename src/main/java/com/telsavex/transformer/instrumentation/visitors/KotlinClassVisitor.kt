/*
 * Instruments Kotlin classes with ASM so that each accepted method opens a PSTrace on entry,
 * carrying an object id and a parent trace id. visit adds an int PARENT_TRACE_ID_FIELD to
 * non-interface lambda-like classes and Runnable implementers. Inside method bodies,
 * KotlinMethodVisitor stores the current object id into each new or singleton lambda and Runnable
 * instance that passes config.filter, so the instance carries its creator's id. When that
 * instance's own methods later start, onMethodEnter reads the field back as the parent id.
 * isInterface is set in visit and read by the method visitors, so visit must run before
 * visitMethod.
 */
package com.telsavex.transformer.instrumentation.visitors

import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.accept
import com.telsavex.transformer.instrumentation.filters.MethodFilter
import com.telsavex.transformer.instrumentation.logging.buildlog.BuildEventLog
import com.telsavex.transformer.instrumentation.logging.buildlog.Statistics
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.Type
import org.objectweb.asm.commons.Method

/**
 * Chooses which methods get a KotlinMethodVisitor; all other methods pass through to the base
 * visitor unchanged.
 */
class KotlinClassVisitor(
    classVisitor: ClassVisitor,
    methodFilter: MethodFilter,
    context: Context
) : ClassVisitorBase(classVisitor, methodFilter, context) {

    /**
     * Holds the flag of the class being visited; it is reset on every visit call and read by the
     * inner method visitor.
     */
    private var isInterface = false

    override fun visit(
        version: Int,
        access: Int,
        className: String,
        signature: String?,
        superName: String?,
        interfaces: Array<String>?
    ) {
        isInterface = isInterface(access)

        // For example, a class named "a/B$1" gets the field, while "a/B$Inner" gets it only if it
        // implements Runnable; interfaces never get it.
        if ((isLambdaLikeClass(className) || analyzer.isClassImplementsRunnable(className)) && !isInterface) {
            visitField(
                ACC_PUBLIC,
                PARENT_TRACE_ID_FIELD,
                Type.INT_TYPE.descriptor,
                null,
                null
            )
        }

        super.visit(version, access, className, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)

        // The constructors and run of Runnable classes are instrumented even when methodFilter
        // rejects them.
        val forceAccept = analyzer.isClassImplementsRunnable(className) && listOf("<init>","run").any { it == name }
        // Because && binds tighter than ||, this skips a method when it is (rejected and not
        // forced), or when it is the no-argument invoke returning Object of a lambda-like class.
        if (!methodFilter.accept(name, descriptor) && !forceAccept || (isLambdaLikeClass(className) && name == "invoke" && descriptor == "()Ljava/lang/Object;")) {
            if (config.logVisits) {
                logger.debug("NOT visiting method: $className::$name$descriptor\naccept: ${methodFilter.accept(name, descriptor)}\nsecond: ${!(isLambdaLikeClass(className) && name == "invoke" && descriptor == "()Ljava/lang/Object;")}\nforceAccept: $forceAccept")
                if(className.contains("TaskImpl")) {
                    logger.debug("Interfaces: ${analyzer.getFullClassInterfacesRecursively(className).joinToString(", ")}")
                    logger.debug("SuperClasses: ${analyzer.getSuperClassesRecursively(className).joinToString(", ")}")
                }
            }
            // The skipped method keeps the plain visitor from super, so its bytecode is copied as
            // is.
            return mv
        }

        if (config.logVisits) {
            logger.debug("Visit method: $className::$name$descriptor\n   signature: $signature exceptions: ${exceptions?.joinToString()}")
        }

        // A failure while counting is swallowed so that it never stops instrumentation of the
        // method.
        try {
            Statistics.add(BuildEventLog.NUMBER_TRANSFORMED_KOTLIN_METHODS)
        } catch (_: Throwable) {
        }

        return KotlinMethodVisitor(mv, access, name, className, descriptor)
    }

    private inner class KotlinMethodVisitor(
        methodVisitor: MethodVisitor,
        access: Int,
        name: String,
        className: String,
        descriptor: String
    ) : MethodVisitorBase(
        this@KotlinClassVisitor,
        methodVisitor,
        access,
        name,
        className,
        descriptor,
        this@KotlinClassVisitor.context
    ) {

        /**
         * For these two static coroutine functions, slot 0 holds an object argument rather than
         * nothing, so its identity is used as the object id. The descriptor is checked only for
         * resumeCancellableWith.
         */
        private fun hasSpecialReceiver(className: String, methodName: String, methodDesc: String): Boolean {
            return if (className == "kotlinx/coroutines/DispatchedTaskKt" && methodName == "dispatch") {
                true
            } else if(
                className == "kotlinx/coroutines/internal/DispatchedContinuationKt"
                && methodName == "resumeCancellableWith"
                && methodDesc == "(Lkotlin/coroutines/Continuation;Ljava/lang/Object;Lkotlin/jvm/functions/Function1;)V"
            ) {
                true
            } else false
        }

        override fun onMethodEnter() {
            objectIdVarIndex = newLocal(Type.INT_TYPE)
            // Instance methods and the special receivers take System.identityHashCode of slot 0 as
            // the object id; other static methods store 0.
            if((access and ACC_STATIC) == 0 || hasSpecialReceiver(className, methodName, methodDesc)) {
                visitVarInsn(ALOAD, 0)
                invokeStatic(
                    Type.getType(System::class.java),
                    Method("identityHashCode", "(Ljava/lang/Object;)I")
                )
                mv.visitVarInsn(ISTORE, objectIdVarIndex)
            } else {
                visitInsn(ICONST_0)
                mv.visitVarInsn(ISTORE, objectIdVarIndex)

            }
            traceVarIndex = newLocal(Type.getType("Lcom/telsavex/transformer/module/PSTrace;"))

            if (config.logVisits) {
                logger.info("PSLogs visitCode (Kotlin) for $methodName ${this@KotlinClassVisitor.className} at $traceVarIndex")
            }
            // This starts the PSTrace construction; the arguments from collectTraceArgs and the
            // single int pushed by the branches below follow it on the stack.
            visitTypeInsn(NEW, "com/telsavex/transformer/module/PSTrace")
            visitInsn(DUP)

            // A Runnable or Callable class is reported with a suffix, so "Worker" becomes "Worker"
            // plus RUNNABLE_SUFFIX; Runnable is checked first when a class implements both.
            val clName = if(analyzer.isClassImplementsRunnable(this@KotlinClassVisitor.className)) {
                "$className$RUNNABLE_SUFFIX"
            } else if(analyzer.isClassImplementsCallable(this@KotlinClassVisitor.className)) {
                "$className$CALLABLE_SUFFIX"
            } else {
                className
            }

            collectTraceArgs(clName, config.locationMapSettings, objectIdVarIndex)

            // Each branch leaves exactly one value for the trace: either addParentTraceIdField's
            // contribution, the creator id stored in this instance, or 0.
            if (isLambda(methodName) && !this@KotlinClassVisitor.isInterface) {
                changeEvent.add("isLambda", true)
                addParentTraceIdField()
            } else if (isLambdaLikeClass(className) && (access and ACC_STATIC) == 0) {
                // lambda class instance: pass its stored $parentTraceId
                visitVarInsn(ALOAD, 0)
                getField(Type.getType("L$className;"), PARENT_TRACE_ID_FIELD, Type.INT_TYPE)
            } else if (analyzer.isClassImplementsRunnable(className) && !isLambdaLikeClass(className) && !this@KotlinClassVisitor.isInterface && (access and ACC_STATIC) == 0 && methodName != "<clinit>") {
                // Runnable class instance: pass its stored $parentTraceId
                visitVarInsn(ALOAD, 0)
                getField(Type.getType("L$className;"), PARENT_TRACE_ID_FIELD, Type.INT_TYPE)
            } else {
                visitInsn(ICONST_0)
            }
            // Uses the first configured args logger whose method matcher accepts this method, or
            // null when none does.
            val argLogger = config.argsLoggers.firstOrNull {
                it.method.accept(className, methodName, methodDesc)
            }
            traceStart(argLogger)
            super.onMethodEnter()
        }

        override fun isLambda(methodName: String): Boolean {
            // For example, "foo$lambda-0" counts as a lambda and "foo$lambda" does not.
            return methodName.contains("\$lambda-")
        }

        override fun visitTypeInsn(opcode: Int, type: String?) {
            super.visitTypeInsn(opcode, type)

            // Instructions emitted before method entry, such as a constructor prologue, are left
            // uninstrumented; this guard also appears in visitMethodInsn and visitFieldInsn.
            if(!methodEntered) {
                logger.info("`visitTypeInsn` before `onMethodEnter`: ${className}::${methodName}$methodDesc")
                return
            }

            // The extra DUP after NEW keeps one more reference alive past the constructor call,
            // and visitMethodInsn consumes it with putField.
            if (opcode == NEW && type != null) {
                val match = config.filter.accept(type, analyzer.getSuperClassesRecursively(type), analyzer.getFullClassInterfacesRecursively(type))
                if (match != null) {
                    if (isLambdaLikeClass(type)) {
                        visitInsn(DUP)
                    } else if (className != type && analyzer.isClassImplementsRunnable(type) && !this@KotlinClassVisitor.isInterface && !this@KotlinClassVisitor.isPlatformClass(type)) {
                        visitInsn(DUP)
                    }
                }
            }
        }

        override fun visitMethodInsn(
            opcode: Int,
            owner: String,
            name: String,
            descriptor: String,
            isInterface: Boolean
        ) {
            // The filter is evaluated before the call is emitted and is used only after the
            // methodEntered guard.
            val match = config.filter.accept(owner, analyzer.getSuperClassesRecursively(owner), analyzer.getFullClassInterfacesRecursively(owner))

            val localParams = storeHandlerParams(owner, name, descriptor, analyzer)
            logHandlerParams(localParams, name)
            logResult(localParams, name)

            // The original or replacement call is emitted before any field store, so the
            // constructor has already run when putField executes.
            visitMethodInsnReplaceIfNeeded(opcode, owner, name, descriptor, isInterface)

            if(!methodEntered) {
                logger.info("`visitMethodInsn` before `onMethodEnter`: ${className}::${methodName}$methodDesc")
                return
            }

            if (match == null) return

            // After <init>, the stack holds the extra reference from visitTypeInsn; pushing the
            // object id and calling PUTFIELD writes the creator's id into the new lambda.
            if (opcode == INVOKESPECIAL && isLambdaLikeClass(owner) && name == "<init>") {
                // store captured parentTraceId fields (handle first lambda init)
                mv.visitVarInsn(ILOAD, objectIdVarIndex)
                putField(Type.getType("L$owner;"), PARENT_TRACE_ID_FIELD, Type.INT_TYPE)

                // add parent trace id field flag
                this.isParent = true
            } else if(className != owner && opcode == INVOKESPECIAL && analyzer.isClassImplementsRunnable(owner) && !this@KotlinClassVisitor.isInterface && !this@KotlinClassVisitor.isPlatformClass(owner) && name == "<init>") {
                // store captured parentTraceId fields (handle first thread class init)
                if(this@KotlinClassVisitor.isSuperclass(owner)) {
                    // When owner is the superclass, this is the super constructor call, which has
                    // no extra DUP, so slot 0 supplies the target.
                    mv.visitVarInsn(ALOAD, 0)
                }
                mv.visitVarInsn(ILOAD, objectIdVarIndex)
                putField(Type.getType("L$owner;"), PARENT_TRACE_ID_FIELD, Type.INT_TYPE)

                // add parent trace id field flag
                this.isParent = true
            }
        }

        override fun visitFieldInsn(opcode: Int, owner: String?, name: String?, descriptor: String?) {
            super.visitFieldInsn(opcode, owner, name, descriptor)

            if(!methodEntered) {
                logger.info("`visitFieldInsn` before `onMethodEnter`: ${className}::${methodName}$methodDesc")
                return
            }

            if (owner == null) return

            val match = config.filter.accept(owner, analyzer.getSuperClassesRecursively(owner), analyzer.getFullClassInterfacesRecursively(owner))

            // Object lambdas are reached through the static INSTANCE field instead of a
            // constructor, so the loaded reference is duplicated and given the current object id.
            if (opcode == GETSTATIC && isLambdaLikeClass(owner) && name == "INSTANCE" && match != null) {
                // duplicate the lambda singleton instance
                visitInsn(DUP)
                mv.visitVarInsn(ILOAD, objectIdVarIndex)

                // store captured parentTraceId fields (handle second lambda init)
                putField(Type.getType("L$owner;"), PARENT_TRACE_ID_FIELD, Type.INT_TYPE)

                // add parent trace id field flag
                this.isParent = true
            }
        }
    }

    companion object {
        /**
         * A class name is lambda-like only when the part after its last "$" is all digits. For
         * example, "a/B$1" is true, while "a/B", "a/B$" and "a/B$Inner" are false.
         */
        fun isLambdaLikeClass(name: String): Boolean {
            val classNameParts = name.split("$")
            if (classNameParts.size == 1) return false
            val lastPart = classNameParts.last()
            return lastPart.matches("\\d+".toRegex())
        }
    }
}
