/*
 * An ASM class visitor that forwards every class member unchanged and adds to methodsToPin the
 * methods that matter for logging or call replacement. For each method it first checks whether the
 * method is a Handler or Handler.Callback handleMessage override, registering an ArgsLogger in the
 * shared config when it is. It then scans the body for calls matching special loggers, Handler
 * send methods or TaskImpl construction, and for lambdas built as Runnable or Callable. Class
 * hierarchy questions go to the analyzer, and className must already be set by the base visitor
 * before visitMethod runs.
 */
package com.telsavex.transformer.analysis.visitors

import com.telsavex.transformer.analysis.analyzers.BaseAnalyzer
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.Method
import com.telsavex.transformer.instrumentation.accept
import com.telsavex.transformer.instrumentation.acceptPlatform
import com.telsavex.transformer.instrumentation.acceptSubclass
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.instrumentation.logging.special.ArgsLogger
import com.telsavex.transformer.instrumentation.logging.special.SpecialLogger
import com.telsavex.transformer.instrumentation.visitors.MethodVisitorBase
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class UsageClassVisitor(
    classVisitor: ClassVisitor,
    private val config: InstrumentationConfig,
    private val analyzer: BaseAnalyzer,
    private val logger: Logger,
    ) : BaseClassVisitor(classVisitor)  {
    companion object {
        /**
         * Each entry pairs an interface internal name with a name-plus-descriptor string that
         * parseMethod splits into method name and descriptor.
         */
        val HANDLER_ARGS_IMPL = listOf(
            "android/os/Handler\$Callback" to "handleMessage(Landroid/os/Message;)Z",
        )
        /**
         * Same pairing as above, but matched against any superclass of the visited class rather
         * than its interfaces.
         */
        val HANDLER_ARGS_SUPERCLASS = listOf(
            "android/os/Handler" to "handleMessage(Landroid/os/Message;)V",
        )

        /**
         * Each Handler send method maps to a static counterpart that takes the Handler receiver as
         * an extra first parameter; this visitor uses only the left side, to find call sites.
         */
        val HANDLER_REPLACE = listOf(
            Method("android/os/Handler", "sendEmptyMessage", "(I)Z") to
                    Method(
                        "com/telsavex/transformer/module/android/os/Handler",
                        "sendEmptyMessage",
                        "(Landroid/os/Handler;I)Z"
                    ),
            Method("android/os/Handler", "sendEmptyMessageDelayed", "(IJ)Z") to
                    Method(
                        "com/telsavex/transformer/module/android/os/Handler",
                        "sendEmptyMessageDelayed",
                        "(Landroid/os/Handler;IJ)Z"
                    ),
            Method("android/os/Handler", "sendEmptyMessageAtTime", "(IJ)Z") to
                    Method(
                        "com/telsavex/transformer/module/android/os/Handler",
                        "sendEmptyMessageAtTime",
                        "(Landroid/os/Handler;IJ)Z"
                    ),
        )
    }

    override fun visitMethod(
        access: Int,
        methodName: String,
        methodDesc: String,
        signature: String?,
        exceptions: Array<String>?
    ): MethodVisitor {
        // The downstream visitor is obtained first so the wrapper below can forward all
        // instructions to it.
        val superMv = super.visitMethod(access, methodName, methodDesc, signature, exceptions)
        addImplicitArgLoggers(methodName, methodDesc)
        return SimpleMethodVisitor(superMv, access, methodName, methodDesc)
    }

    /**
     * Mutates config.argsLoggers, which is shared, so loggers added here are also seen by the
     * lookup at the end of this method and by later classes.
     */
    private fun addImplicitArgLoggers(methodName: String, methodDesc: String) {
        HANDLER_ARGS_IMPL.forEach { (interName, intMethodDesc) ->
            val (mName, mDesc) = MethodVisitorBase.parseMethod(intMethodDesc)
            if (isClassImplements(className, interName) &&
                methodName == mName && methodDesc == mDesc) {
                val m = Method(className, methodName, methodDesc)
                logger.info("PSLogs: arg logger for: $className::$methodName$methodDesc")
                config.argsLoggers.add(ArgsLogger(m, mapOf(0 to "hashCode()")))
                methodsToPin.add(m)
            }
        }
        HANDLER_ARGS_SUPERCLASS.forEach { (sClassName, sMethodDesc) ->
            val (mName, mDesc) = MethodVisitorBase.parseMethod(sMethodDesc)
            // The superclass lookup is recursive, so a class extending a Handler subclass also
            // matches.
            if (analyzer.getSuperClassesRecursively(className).contains(sClassName) &&
                methodName == mName && methodDesc == mDesc) {
                val m = Method(className, methodName, methodDesc)
                logger.info("PSLogs: arg logger for: $className::$methodName$methodDesc")
                config.argsLoggers.add(ArgsLogger(m, mapOf(0 to "hashCode()")))
                methodsToPin.add(m)
            }
        }

        // Matches any configured ArgsLogger for this exact method, including ones configured
        // elsewhere, and pins the method.
        config.argsLoggers.find { it.method.accept(className, methodName, methodDesc) }?.also {
            val m = Method(className, methodName, methodDesc)
            logger.info("PSLogs: pinned for arg logger: $className::$methodName$methodDesc")
            methodsToPin.add(m)
        }
    }

    /**
     * Uses the recursive interface set, so an interface inherited through a superclass or a parent
     * interface still counts.
     */
    private fun isClassImplements(owner: String, inter: String): Boolean {
        val interfaces = analyzer.getFullClassInterfacesRecursively(owner)
        return interfaces.contains(inter)
    }

    /**
     * Inside this class, methodDesc resolves to the field inherited from AdviceAdapter, while
     * methodName is kept as a property for the pin entries.
     */
    private inner class SimpleMethodVisitor(
        mv: MethodVisitor,
        access: Int,
        val methodName: String,
        methodDesc: String
    ) : AdviceAdapter(Opcodes.ASM9, mv, access, methodName, methodDesc) {

        override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
            // The call is forwarded before any check, so the emitted bytecode is unchanged and the
            // checks only record what they find.
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            // Pins the calling method, not the callee, when the call matches a special logger on a
            // subclass or platform type.
            config.specialLoggers.find {
                it.method.acceptSubclass(owner, name, descriptor, analyzer) ||
                        it.method.acceptPlatform(owner, name, descriptor, analyzer)
            }?.apply {
                methodsToPin.add(Method(className, methodName, methodDesc))
            }

            // acceptSubclass lets calls made through a Handler subclass count as Handler send
            // calls.
            HANDLER_REPLACE.find { (method, _) ->
                method.acceptSubclass(owner, name, descriptor, analyzer)
            }?.apply {
                logger.info("PSLogs: pinned for replace: $className::$methodName$methodDesc")
                methodsToPin.add(Method(className, methodName, methodDesc))
            }

            // Owner is compared exactly, so only direct constructor calls of this class pin the
            // caller.
            if (owner == "kotlinx/coroutines/scheduling/TaskImpl" && name == "<init>") {
                logger.quiet("PSLogs: pinned for TaskImpl: $className::$methodName$methodDesc")
                methodsToPin.add(Method(className, methodName, methodDesc))
            }
        }

        override fun visitInvokeDynamicInsn(
            usageName: String?,
            usageDesc: String?, bootstrapMethodHandle: Handle?,
            vararg bootstrapMethodArguments: Any?
        ) {
            super.visitInvokeDynamicInsn(
                usageName,
                usageDesc, bootstrapMethodHandle,
                *bootstrapMethodArguments
            )
            // Only LambdaMetafactory bootstraps are examined; other invokedynamic sites pass
            // through untouched.
            if (bootstrapMethodHandle != null) {
                if (bootstrapMethodHandle.owner == "java/lang/invoke/LambdaMetafactory") {
                    // the second bootstrap argument is the handle of the lambda implementation
                    addLambdaToPinIfNeeded(
                        bootstrapMethodArguments[1] as Handle,
                        usageName, usageDesc
                    )
                    return
                }
            }
        }

        private fun getOwner(desc: String?): String? {
            return desc?.split(")")?.last()
        }

        private fun addLambdaToPinIfNeeded(handle: Handle, usageName: String?, usageDesc: String?) {
            // The invokedynamic descriptor's return type is the interface being produced, for
            // example "(LFoo;)Ljava/lang/Runnable;" splits to "Ljava/lang/Runnable;"; a null
            // descriptor skips the check.
            val type = usageDesc?.split(")")?.last() ?: return
            if (type.contains("java/lang/Runnable") || type.contains("java/util/concurrent/Callable")) {
                // Both the method creating the lambda and the lambda's implementation method from
                // the handle are pinned.
                methodsToPin.add(Method(className, methodName, methodDesc))
                methodsToPin.add(Method(handle.owner, handle.name, handle.desc))
                logger.info("PSLogs: pinned caller for dynamic cast ($type $usageName) $className::$methodName$methodDesc")
                logger.info("PSLogs: pinned used as dynamic cast($type $usageName) ${handle.owner}::${handle.name}${handle.desc}")
            }
        }
    }
}
