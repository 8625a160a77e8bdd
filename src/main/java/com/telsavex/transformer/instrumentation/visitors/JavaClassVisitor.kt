/*
 * Rewrites Java methods so that each accepted one creates a PSTrace on entry, carrying an object
 * id and a parent id. visit runs first and gives non-interface Runnable classes an int parent-id
 * field, and visitMethod then filters methods and wraps the accepted ones in JavaMethodVisitor.
 * Inside a method, a NEW of a matching Runnable gets an extra DUP. After that object's
 * constructor, the current object id is stored into its field, and its run reads the value back as
 * its parent.
 */
package com.telsavex.transformer.instrumentation.visitors

import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.accept
import com.telsavex.transformer.instrumentation.filters.MethodFilter
import com.telsavex.transformer.instrumentation.logging.buildlog.BuildEventLog
import com.telsavex.transformer.instrumentation.logging.buildlog.Statistics
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.commons.Method

class JavaClassVisitor(classVisitor: ClassVisitor, methodFilter: MethodFilter, context: Context) :
    ClassVisitorBase(classVisitor, methodFilter, context) {

    private var isRunnable: Boolean = false
    private var isInterface: Boolean = false

    override fun visit(
        version: Int,
        access: Int,
        className: String,
        signature: String?,
        superName: String?,
        interfaces: Array<String>?
    ) {
        isInterface = isInterface(access)

        // Interfaces are skipped because an interface cannot declare an instance field; the flag
        // later lets run read the field.
        if (analyzer.isClassImplementsRunnable(className) && !isInterface) {
            visitField(Opcodes.ACC_PUBLIC, PARENT_TRACE_ID_FIELD, "I", null, null)
            isRunnable = true
        }

        super.visit(version, access, className, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        methodName: String,
        methodDesc: String,
        signature: String?,
        exceptions: Array<String>?
    ): MethodVisitor {
        // Rejected methods still pass through unchanged via this delegate.
        val mv = super.visitMethod(access, methodName, methodDesc, signature, exceptions)

        // Constructors and run of Runnable classes bypass the filter, since they set and read the
        // parent-id field.
        val forceAccept =
            analyzer.isClassImplementsRunnable(className) && (methodName == "<init>" || methodName == "run")

        if (!forceAccept && !methodFilter.accept(methodName, methodDesc)) {
            if (config.logVisits) {
                logger.debug(
                    "NOT visiting method: $className::$methodName$methodDesc" +
                            "\naccept: ${methodFilter.accept(methodName, methodDesc)}" +
                            "\nforceAccept: $forceAccept"
                )
                if (className.contains("TaskImpl")) {
                    logger.debug("Interfaces: ${analyzer.getFullClassInterfacesRecursively(className).joinToString(", ")}")
                    logger.debug("SuperClasses: ${analyzer.getSuperClassesRecursively(className).joinToString(", ")}")
                }
            }
            return mv
        }

        if (config.logVisits)
            logger.debug("Visit method: $className::$methodName$methodDesc\n   signature: $signature exceptions: ${exceptions?.joinToString()}")

        // Statistics failures are swallowed so counting never blocks transformation.
        try {
            Statistics.add(BuildEventLog.NUMBER_TRANSFORMED_JAVA_METHODS)
        } catch (_: Throwable) {}

        return JavaMethodVisitor(mv, access, methodName, methodDesc)
    }

    private inner class JavaMethodVisitor(mv: MethodVisitor, access: Int, methodName: String, methodDesc: String) :
        MethodVisitorBase(this@JavaClassVisitor, mv, access, methodName, className, methodDesc, context) {

        /**
         * Stack order for the new PSTrace is NEW, DUP, the values from collectTraceArgs, then one
         * parent value from the branches below, before traceStart.
         */
        override fun onMethodEnter() {
            // The object id is identityHashCode(this) for instance methods and 0 for static ones.
            objectIdVarIndex = newLocal(Type.INT_TYPE)
            if (access and Opcodes.ACC_STATIC == 0) {
                visitVarInsn(Opcodes.ALOAD, 0)
                invokeStatic(Type.getType(System::class.java), Method("identityHashCode", "(Ljava/lang/Object;)I"))
                mv.visitVarInsn(Opcodes.ISTORE, objectIdVarIndex)
            } else {
                visitInsn(Opcodes.ICONST_0)
                mv.visitVarInsn(Opcodes.ISTORE, objectIdVarIndex)
            }

            traceVarIndex = newLocal(Type.getType("Lcom/telsavex/transformer/module/PSTrace;"))
            if (config.logVisits)
                logger.info("PSLogs visitCode (Java) for $methodName ${this@JavaClassVisitor.className} at $traceVarIndex")
            visitTypeInsn(Opcodes.NEW, "com/telsavex/transformer/module/PSTrace")
            visitInsn(Opcodes.DUP)

            //collect trace args
            val clName = when {
                // Runnable wins over Callable, so a class a/Task implementing both is traced as
                // a/Task:RUN.
                analyzer.isClassImplementsRunnable(className) -> "$className$RUNNABLE_SUFFIX"
                analyzer.isClassImplementsCallable(className) -> "$className$CALLABLE_SUFFIX"
                else -> className
            }
            collectTraceArgs(clName, config.locationMapSettings, objectIdVarIndex)

            // collect trace parent
            if (isLambda(methodName) && !this@JavaClassVisitor.isInterface) {
                // Lambda bodies are recognised by name, e.g. lambda$onCreate$0, and go to
                // addParentTraceIdField instead of the pushes below.
                changeEvent.add("isLambda", true)
                // add field on lambda, it will be called from corresponding run
                addParentTraceIdField()
            } else if (this@JavaClassVisitor.isRunnable && methodName == "run" && methodDesc == "()V" && isMethodStatic == 0 && access and Opcodes.ACC_PUBLIC > 0) { // potential parent
                visitVarInsn(Opcodes.ALOAD, 0)
                getField(Type.getType('L' + className + ';'), PARENT_TRACE_ID_FIELD, Type.INT_TYPE)
            } else if (isRNDispatchMessage()) { // react native message queue dispatch
                // Local 1 is the Message argument, since local 0 holds this;
                // PSTrace.callbackParentId turns it into the int parent.
                visitVarInsn(Opcodes.ALOAD, 1)
                visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    "com/telsavex/transformer/module/PSTrace",
                    "callbackParentId",
                    "(Landroid/os/Message;)I",
                    false
                )
            } else {
                // Every other method starts with parent 0.
                visitInsn(Opcodes.ICONST_0)
            }

            // The first matching args logger wins, so list order matters; the result is null if
            // none match.
            val argLogger =
                config.argsLoggers.firstOrNull { it.method.accept(className, methodName, methodDesc) }

            traceStart(argLogger)
            super.onMethodEnter()
        }

        private fun isRNDispatchMessage() =
            className == "com/facebook/react/bridge/queue/MessageQueueThreadHandler" && methodName == "dispatchMessage"

        override fun isLambda(methodName: String) = methodName.contains('$') && methodName.startsWith("lambda")

        override fun visitTypeInsn(opcode: Int, type: String?) {
            super.visitTypeInsn(opcode, type)
            // Type instructions seen before onMethodEnter are passed through with no extra DUP.
            if (!methodEntered) { // sanity check
                logger.debug("`visitTypeInsn` before `onMethodEnter`: $className::$methodName$methodDesc")
                return
            }
            // Uses the same conditions as the constructor case in visitMethodInsn, so this extra
            // reference is the one putField consumes after the constructor.
            if (opcode == Opcodes.NEW && type != null && className != type && analyzer.isClassImplementsRunnable(type) &&
                !this@JavaClassVisitor.isInterface && !isPlatformClass(type) && config.filter.accept(
                    type,
                    analyzer.getSuperClassesRecursively(type),
                    analyzer.getFullClassInterfacesRecursively(type)
                ) != null
            ) {
                visitInsn(Opcodes.DUP)
            }
        }

        override fun visitMethodInsn(
            opcode: Int,
            owner: String,
            name: String,
            descriptor: String,
            isInterface: Boolean
        ) {
            // Null means the owner isn't selected by the filter, so no parent wiring follows.
            val methodFilter = config.filter.accept(
                owner,
                analyzer.getSuperClassesRecursively(owner),
                analyzer.getFullClassInterfacesRecursively(owner)
            )

            // Parameter and result logging surround the call and run even if the sanity check
            // below returns early.
            val localParams = storeHandlerParams(owner, name, descriptor, analyzer)

            logHandlerParams(localParams, name)
            visitMethodInsnReplaceIfNeeded(opcode, owner, name, descriptor, isInterface)
            logResult(localParams, name)

            if (!methodEntered) { // sanity check
                logger.debug("`visitMethodInsn` before `onMethodEnter`: $className::$methodName$methodDesc")
                return
            }
            if (methodFilter == null)
                return

            // Matches a constructor call on another non-platform Runnable class; a this(...) call
            // is excluded by className != owner.
            if (className != owner && opcode == Opcodes.INVOKESPECIAL &&
                analyzer.isClassImplementsRunnable(owner) && !this@JavaClassVisitor.isInterface && !isPlatformClass(owner) && name == "<init>"
            ) {
                // super should also be added to corresponding class
                if (isSuperclass(owner)) {
                    // A super(...) call has no NEW and so no extra DUP, so this is loaded to
                    // receive the field.
                    mv.visitVarInsn(Opcodes.ALOAD, 0)
                }
                // setParentTraceId
                mv.visitVarInsn(Opcodes.ILOAD, objectIdVarIndex)
                // Stores the current object id, e.g. 4211, as the constructed object's parent id.
                putField(Type.getType('L' + owner + ';'), PARENT_TRACE_ID_FIELD, Type.INT_TYPE)

                // Records that this method handed its id to a Runnable.
                isParent = true
            }
        }


    }
}
