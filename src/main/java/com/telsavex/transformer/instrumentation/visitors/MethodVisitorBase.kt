/*
 * Instruments a method's bytecode through ASM so that a PSTrace object, held in a local slot, is
 * ended on every return and on exceptions leaving the covered range. The trace is built by
 * collectTraceArgs plus traceStart, which can also log the method's arguments, expanding field or
 * getter chains found through the analyzer. Lambda creation sites write the current object id into
 * a per-lambda field that addParentTraceIdField reads inside the lambda, and Runnable or Callable
 * lambdas are wrapped. Calls may be swapped for static replacements, and special loggers copy call
 * arguments and results into locals so PSTrace can log them. The flags methodEntered and
 * methodExited and the local indexes traceVarIndex and objectIdVarIndex are shared state that gate
 * when each hook emits code.
 */
package com.telsavex.transformer.instrumentation.visitors

import com.telsavex.transformer.analysis.analyzers.BaseAnalyzer
import com.telsavex.transformer.analysis.visitors.UsageClassVisitor
import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.Method
import com.telsavex.transformer.instrumentation.TransformException
import com.telsavex.transformer.instrumentation.acceptPlatform
import com.telsavex.transformer.instrumentation.acceptSubclass
import com.telsavex.transformer.instrumentation.calculateHashLong
import com.telsavex.transformer.instrumentation.location.LocationMap
import com.telsavex.transformer.instrumentation.location.LocationMapSettings
import com.telsavex.transformer.instrumentation.logging.changelog.ChangeEvent
import com.telsavex.transformer.instrumentation.logging.changelog.ChangeLog
import com.telsavex.transformer.instrumentation.logging.special.ArgsLogger
import com.telsavex.transformer.instrumentation.logging.special.SpecialLogger
import org.objectweb.asm.Handle
import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.commons.AdviceAdapter

/**
 * Subclasses implement isLambda and fill traceVarIndex and objectIdVarIndex; while traceVarIndex
 * stays -1, onFinally emits no end call.
 */
abstract class MethodVisitorBase(
    val cv: ClassVisitorBase,
    mv: MethodVisitor,
    access: Int,
    val methodName: String,
    val className: String,
    methodDesc: String,
    context: Context
) : AdviceAdapter(Opcodes.ASM9, mv, access, methodName, methodDesc) {

    protected val config = context.config
    protected val analyzer = context.analyzer
    protected val logger = context.logger

    /**
     * Local slot of the PSTrace object, written by traceStart and read by onFinally,
     * logHandlerParams and logResult; -1 means no trace local exists.
     */
    protected var traceVarIndex: Int = -1
    /**
     * Int local holding System.identityHashCode of the trace; lambda creation sites copy it into a
     * field only when this is not -1.
     */
    protected var objectIdVarIndex: Int = -1

    /**
     * Set once a lambda field has received this method's object id; the finally code then calls
     * setParent(true) before end.
     */
    protected var isParent = false
    /**
     * Last line number seen by visitLineNumber, passed to LocationMap for location ids; stays -1
     * until a line number is visited.
     */
    private var lineNumber = -1

    /** Label for the start of our try block. */
    private val startFinally = Label()

    /**
     * An Int mask, not a Boolean: it holds ACC_STATIC's bit when the method is static and 0
     * otherwise, so callers test it with > 0 or == 0.
     */
    val isMethodStatic = access and Opcodes.ACC_STATIC
    /**
     * Cleared by every type instruction and by each call that is not replaced; holds
     * "android/os/Handler" only right after a NEW of that class.
     */
    val newVars = mutableSetOf<String>()
    /**
     * Logged to ChangeLog from onMethodExit, so it is logged once per return or throw instruction.
     */
    protected val changeEvent = ChangeEvent(className, methodName, this::class.java.simpleName)

    /** Whether the onMethodEnter() was executed. */
    protected var methodEntered: Boolean = false

    /** Whether the onMethodExit() was executed. */
    private var methodExited: Boolean = false

    /**
     * Handler labels of try/catch blocks registered before onMethodEnter; while this set is
     * non-empty, visitMaxs adds no catch-all block and visitLabel emits the finally code instead.
     */
    private var visitedLabels: MutableSet<Label?> = mutableSetOf()

    override fun visitTryCatchBlock(start: Label?, end: Label?, handler: Label?, type: String?) {
        super.visitTryCatchBlock(start, end, handler, type)
        // Note: the !methodEntered might be redundant, but I am not sure yet
        if (!methodEntered) {
            // Handler labels recorded once onMethodEnter has run are ignored.
            visitedLabels.add(handler)
        }
    }

    /**
     * The label placed here starts the range that createFinally's catch-all entry covers, so trace
     * setup emitted later falls inside it.
     */
    override fun onMethodEnter() {
        mv.visitLabel(startFinally)
        methodEntered = true
    }

    /**
     * Creates the finally block. Block includes exception table registration as well.
     *  It is executed by default once all the code (from startFinally to the end) is executed.
     *
     * Then there are 2 cases:
     *  1. If the code in target method doesn't have return statements,
     *     then either the finally will be executed, or exception will occur and will be handled
     *     in the finally with `ATHROW` opcode afterwards
     *
     *  2. If the code in target method has return statements,
     *     then each return statement will process the finally block and return from the method
     */
    private fun createFinally() {
        // Placed in visitMaxs after every original instruction, so startFinally..endFinally spans
        // the whole body and endFinally doubles as the handler start.
        val endFinally = Label()
        // At the handler the thrown exception is the only stack value; onFinally pushes and
        // consumes its own values, leaving the exception for ATHROW to rethrow.
        mv.visitLabel(endFinally)
        // exception table entry
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null)
        // actual finally block code
        onFinally()
        // add opcode to to rethrow the captured exception
        mv.visitInsn(Opcodes.ATHROW)
    }

    /**
     * Finally code is emitted just before the first recorded handler label is placed; methodExited
     * keeps it from being emitted a second time.
     */
    override fun visitLabel(label: Label?) {
        if (methodEntered && !methodExited && visitedLabels.contains(label)) {
            methodExited = true
            onFinally()
        }
        super.visitLabel(label)
    }

    /**
     * Runs after all instructions are visited; the catch-all is added only after onMethodEnter and
     * only when no handler labels were recorded.
     */
    override fun visitMaxs(maxStack: Int, maxLocals: Int) {
        if (methodEntered && !methodExited && visitedLabels.isEmpty()) {
            createFinally()
        }
        super.visitMaxs(maxStack, maxLocals)
    }

    /**
     * Stack trace: ALOAD gives [t]; with isParent, DUP and ICONST_1 give [t, t, 1], setParent
     * consumes two; end consumes the last, so the stack ends as it began.
     */
    private fun onFinally() {
        if (traceVarIndex != -1) {
            // PSTrace.end()
            mv.visitVarInsn(Opcodes.ALOAD, traceVarIndex)
            if (isParent) {
                mv.visitInsn(Opcodes.DUP)
                mv.visitInsn(Opcodes.ICONST_1)
                mv.visitMethodInsn(
                    Opcodes.INVOKEVIRTUAL,
                    "com/telsavex/transformer/module/PSTrace",
                    "setParent",
                    "(Z)V",
                    false
                )
            }
            mv.visitMethodInsn(
                Opcodes.INVOKEVIRTUAL,
                "com/telsavex/transformer/module/PSTrace",
                "end",
                "()V",
                false
            )
        }
    }

    /**
     * Called for each return and ATHROW; a thrown exception inside the covered range is not
     * handled here because the catch-all handler calls end, so end is not emitted twice on that
     * path.
     */
    override fun onMethodExit(opcode: Int) {
        ChangeLog.log(changeEvent)
        if (opcode != Opcodes.ATHROW) {
            onFinally()
        }
    }

    /**
     * Decides whether an invokedynamic implementation method gets a parent trace id field.
     */
    abstract fun isLambda(methodName: String): Boolean

    /**
     * The field name is PARENT_TRACE_ID_FIELD, a '$' and the lambda method name, so each lambda
     * method gets its own field; addParentTraceIdField builds the same name from the lambda's own
     * method name.
     */
    private fun getParentTraceIdFieldName(lambda: String) = "${ClassVisitorBase.PARENT_TRACE_ID_FIELD}\$" + lambda

    private fun isStatic(handle: Handle) = handle.tag == Opcodes.H_INVOKESTATIC

    /**
     * Handles lambda creation: writes the object id into the lambda's field before the lambda
     * object exists, then may wrap the resulting Runnable or Callable.
     */
    override fun visitInvokeDynamicInsn(
        name: String?,
        descriptor: String?,
        bootstrapMethodHandle: Handle?,
        vararg bootstrapMethodArguments: Any?
    ) {
        // LambdaMetafactory bootstrap arguments are the erased SAM type, the implementation method
        // handle and the instantiated type, so index 1 is the lambda body's handle.
        if (bootstrapMethodHandle?.owner == "java/lang/invoke/LambdaMetafactory") {
            val handle = bootstrapMethodArguments[1] as Handle
            // Lambdas whose implementation method is rejected by the class's method filter are
            // emitted unchanged and not wrapped.
            if (!cv.methodFilter.accept(handle.name, handle.desc)) {
                super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, *bootstrapMethodArguments)
                return
            }
            // A static implementation handle gets a static field, otherwise an instance field on
            // this, matching the static or instance choice addParentTraceIdField makes from the
            // lambda method's access flags.
            if (isLambda(handle.name) && !handle.isInterface) {
                if (objectIdVarIndex != -1) {
                    val parentTraceIdFieldName = getParentTraceIdFieldName(handle.name)
                    if (!isStatic(handle)) {
                        // this.$parentTraceId$<lambda> = objectId
                        mv.visitVarInsn(Opcodes.ALOAD, 0)
                        mv.visitVarInsn(Opcodes.ILOAD, objectIdVarIndex)
                        putField(Type.getType("L$className;"), parentTraceIdFieldName, Type.INT_TYPE)
                    } else {
                        mv.visitVarInsn(Opcodes.ILOAD, objectIdVarIndex)
                        putStatic(Type.getType("L$className;"), parentTraceIdFieldName, Type.INT_TYPE)
                    }
                    isParent = true
                }
            }
            super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, *bootstrapMethodArguments)
            // The indy name is the SAM method and its descriptor returns the interface, e.g. "run"
            // with "()Ljava/lang/Runnable;"; coverRunnable takes and returns a Runnable, so the
            // stack shape stays the same.
            if (name == "run" && descriptor?.endsWith(")Ljava/lang/Runnable;") == true) {
                visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    "com/telsavex/transformer/module/PSTrace",
                    "coverRunnable",
                    "(Ljava/lang/Runnable;)Ljava/lang/Runnable;",
                    false
                )
            } else if (name == "call" && descriptor?.endsWith(")Ljava/util/concurrent/Callable;") == true) {
                visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    "com/telsavex/transformer/module/PSTrace",
                    "coverCallable",
                    "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Callable;",
                    false
                )
            }
        } else {
            super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, *bootstrapMethodArguments)
        }

    }

    private fun getMethodWithDesc(type: String, method: String): Pair<String, String> {
        val allClasses = listOf(type) + analyzer.getSuperClassesRecursively(type) +
                analyzer.getFullClassInterfacesRecursively(type)
        val allMethods = allClasses.flatMap { analyzer.getClassAttributes(it)?.methods ?: emptyList() }
        val m = allMethods.find { (it.methodName + it.methodDesc).startsWith(method) }
        return m?.splitMethodWithDesc() ?: throw NoSuchMethodException("$method not found in $type")
    }

    /**
     * Looks only in the class and its superclasses, by exact name; a miss throws
     * NoSuchFieldException, which compileExpansion catches.
     */
    private fun getFieldWithType(type: String, field: String): Pair<String, String> {
        val m =
            (listOf(type) + analyzer.getSuperClassesRecursively(type)).flatMap { analyzer.getClassAttributes(it)?.fields ?: emptyList() }
                .let { fields -> fields.find { it.name == field } }
        return m?.let { Pair(m.name, m.type) } ?: throw NoSuchFieldException("$field not found in $type")
    }

    /**
     * Example: "getName()Ljava/lang/String;" gives "java/lang/String", and "size()I" gives "I".
     */
    private fun getReturnType(methodWithDesc: String): String {
        val type = methodWithDesc.substring(methodWithDesc.indexOf(")") + 1)
        return if (type.endsWith(";")) {
            type.substring(1, type.length - 1).replace('.', '/')
        } else {
            type
        }
    }

    /**
     * Example: "Ljava/util/List;" gives "java/util/List", while primitive descriptors such as "I"
     * are returned unchanged.
     */
    private fun descToType(desc: String): String {
        return if (desc.startsWith('L')) {
            desc.substring(1, desc.length - 1)
        } else {
            desc
        }
    }

    /**
     * Returns last type in the expansion (java/lang/Object where a primitive was boxed)
     */
    private fun compileExpansion(type: String, expansion: String, ifNull: Label): String {
        val parts = expansion.split(".")
        var nextType = type
        visitInsn(DUP)
        visitJumpInsn(IFNULL, ifNull)
        try {
            for (part in parts) {
                // A "(" marks a method step; any other part is read as a field name.
                if (part.contains("(")){
                    // An unknown class throws TransformException, which is not caught here and
                    // aborts the transformation.
                    val isInterface =
                        analyzer.getClassAttributes(nextType)?.isInterface
                            ?: throw TransformException("Not enough information about class $nextType")
                    val (method, desc) = getMethodWithDesc(nextType, part)
                    visitMethodInsn(if (isInterface) INVOKEINTERFACE else INVOKEVIRTUAL, nextType, method, desc, isInterface)
                    nextType = getReturnType(desc)
                }
                else {
                    val (field, desc) = getFieldWithType(nextType, part)
                    visitFieldInsn(GETFIELD, nextType, field, desc)
                    nextType = descToType(desc)
                }
                // Only reference types, whose names contain '/', are checked for null; primitives
                // cannot be null.
                if (nextType.contains("/")) {
                    visitInsn(DUP)
                    visitJumpInsn(IFNULL, ifNull)
                }
            }
            // The returned type tells traceStart which logArg overload to call.
            if (nextType.contains("/")) return nextType
            // the null branch leaves a String: a primitive result is boxed to match it
            box(Type.getType(nextType))
            return "java/lang/Object"
        } catch (e: NoSuchMethodException) {
            visitInsn(POP)
            visitLdcInsn("Expansion: method not found")
            return "java/lang/String"
        } catch (e: NoSuchFieldException) {
            visitInsn(POP)
            visitLdcInsn("Expansion: field not found")
            return "java/lang/String"
        }
    }

    override fun visitLineNumber(line: Int, start: Label?) {
        super.visitLineNumber(line, start)
        lineNumber = line
    }

    /**
     * Pushes the PSTrace constructor arguments (class/method/hash and/or location id, then the object id)
     * onto the stack.
     */
    fun collectTraceArgs(
        modifiedClassName: String,
        locationMapSettings: LocationMapSettings?,
        objectIdVarIndex: Int,
    ) {
        // The hash is computed from the modified class name and this method's descriptor.
        val hashCodeCalculated = calculateHashLong(modifiedClassName, methodDesc)
        if (locationMapSettings != null) {
            // A location id is drawn on every call made with settings, including legacy mode,
            // where it is not pushed.
            val locationId = LocationMap.nextLocationId(className, methodName, methodDesc, lineNumber)
            // Mixed mode pushes the name values and the location id, matching the (String, String,
            // long, int, int, int) constructor; legacy mode pushes only the name values.
            if (locationMapSettings.useMixedMode || locationMapSettings.legacy) {
                visitLdcInsn(modifiedClassName)
                visitLdcInsn(methodName)
                visitLdcInsn(hashCodeCalculated)
            }
            if (!locationMapSettings.legacy) {
                visitLdcInsn(locationId)
            }
        } else {
            visitLdcInsn(modifiedClassName)
            visitLdcInsn(methodName)
            visitLdcInsn(hashCodeCalculated)
        }
        // Uses the parameter, which shadows the field of the same name.
        mv.visitVarInsn(Opcodes.ILOAD, objectIdVarIndex)
    }

    /**
     * Picks the PSTrace constructor that matches what collectTraceArgs pushed, then stores the
     * trace and its identity hash. For two logged arguments, three DUPs make four copies:
     * identityHashCode and ASTORE use two, and each logArg call uses one.
     */
    protected fun traceStart(argsLogger: ArgsLogger?) {
        val locationMapSettings = config.locationMapSettings
        if (locationMapSettings != null && !locationMapSettings.legacy) {
            if (locationMapSettings.useMixedMode) {
                visitMethodInsn(
                    Opcodes.INVOKESPECIAL,
                    "com/telsavex/transformer/module/PSTrace",
                    "<init>",
                    "(Ljava/lang/String;Ljava/lang/String;JIII)V",
                    false
                )
            } else {
                visitMethodInsn(
                    Opcodes.INVOKESPECIAL,
                    "com/telsavex/transformer/module/PSTrace",
                    "<init>",
                    "(III)V",
                    false
                )
            }
        } else {
            visitMethodInsn(
                Opcodes.INVOKESPECIAL,
                "com/telsavex/transformer/module/PSTrace",
                "<init>",
                "(Ljava/lang/String;Ljava/lang/String;JII)V",
                false
            )
        }

        val types = getParamTypes(methodDesc)

        if (argsLogger != null) {
            logger.info("PSLogs: >>> Arg logger for: $className::$methodName$methodDesc")
            var actualIndex = 0
            for (type in types) {    // one copy of the trace object for each argument to be logged
                // An empty expansion map means every argument is logged; otherwise only argument
                // positions that are keys are logged.
                if (argsLogger.expansionMap.isEmpty() || argsLogger.expansionMap.containsKey(actualIndex)) {
                    visitInsn(Opcodes.DUP)
                }
                actualIndex++
            }
            visitInsn(Opcodes.DUP)
        } else {
            visitInsn(Opcodes.DUP)
        }
        invokeStatic(
            Type.getType(System::class.java),
            org.objectweb.asm.commons.Method("identityHashCode", "(Ljava/lang/Object;)I")
        )
        mv.visitVarInsn(Opcodes.ISTORE, objectIdVarIndex)
        mv.visitVarInsn(Opcodes.ASTORE, traceVarIndex)

        // logging arguments
        if (argsLogger != null) {
            var index = 0
            var actualIndex = 0
            // Slot 0 holds this for instance methods, so arguments start at slot 1.
            val base = if (isMethodStatic > 0) 0 else 1
            for (type in types) {
                val (opcode: Int, jump: Int) = when (type) {
                    "Z" ->
                        Pair(Opcodes.ILOAD, 1)

                    "I" ->
                        Pair(Opcodes.ILOAD, 1)

                    "F" ->
                        Pair(Opcodes.FLOAD, 1)

                    "J" ->
                        Pair(Opcodes.LLOAD, 2)

                    "D" ->
                        Pair(Opcodes.DLOAD, 2)

                    "B" ->
                        Pair(Opcodes.ILOAD, 1)

                    "C" ->
                        Pair(Opcodes.ILOAD, 1)

                    "S" ->
                        Pair(Opcodes.ILOAD, 1)

                    else ->
                        Pair(Opcodes.ALOAD, 1)
                }
                if (
                    argsLogger.expansionMap.isEmpty() ||
                    argsLogger.expansionMap.containsKey(actualIndex)
                ) {
                    visitVarInsn(opcode, index + base)
                }

                // Expansions apply only to reference argument types, whose descriptors contain
                // '/'.
                val expansion = if (type.contains("/")) argsLogger.expansionMap[actualIndex] else null
                val nextLabel = Label()
                val elseLabel = Label()
                // Without an expansion the GOTO skips the POP and "null" block; with one, a null
                // jumps to elseLabel, its value is replaced by the string "null", and both paths
                // meet at nextLabel with one value above a trace copy.
                val newType = if (expansion != null) compileExpansion(descToType(type), expansion, elseLabel) else type
                visitJumpInsn(Opcodes.GOTO, nextLabel)
                visitLabel(elseLabel)
                visitInsn(Opcodes.POP)
                visitLdcInsn("null")

                visitLabel(nextLabel)

                if (argsLogger.expansionMap.isEmpty() ||
                    argsLogger.expansionMap.containsKey(actualIndex)
                ) {
                    // References and arrays go to logArg(Object); primitives use the overload
                    // named by their descriptor, e.g. "(J)V".
                    if (newType.contains("/") || newType.startsWith("[")) {
                        visitMethodInsn(
                            Opcodes.INVOKEVIRTUAL,
                            "com/telsavex/transformer/module/PSTrace",
                            "logArg",
                            "(Ljava/lang/Object;)V",
                            false
                        )
                    } else {
                        visitMethodInsn(
                            Opcodes.INVOKEVIRTUAL,
                            "com/telsavex/transformer/module/PSTrace",
                            "logArg",
                            "($newType)V",
                            false
                        )
                    }
                }
                // index moves by slot size and actualIndex by argument position.
                index += jump
                actualIndex++
            }
        }
    }

    override fun visitTypeInsn(opcode: Int, type: String?) {
        super.visitTypeInsn(opcode, type)
        newVars.clear()
        if (opcode == Opcodes.NEW && type == "android/os/Handler") {
            newVars.add("android/os/Handler")
        }
    }

    /**
     * Takes the first HANDLER_REPLACE entry whose matcher accepts the call, by subclass or
     * platform match, and emits INVOKESTATIC to its target with the operands the original call
     * left on the stack, receiver first for instance calls. The replace path does not clear
     * newVars.
     */
    protected fun visitMethodInsnReplaceIfNeeded(
        opcode: Int,
        owner: String,
        name: String,
        descriptor: String,
        isInterface: Boolean
    ) {
        val target = UsageClassVisitor.HANDLER_REPLACE.find {
            it.first.acceptSubclass(owner, name, descriptor, analyzer) ||
                    it.first.acceptPlatform(owner, name, descriptor, analyzer)
        }
        if (target == null) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            // pass the constructed TaskImpl to PSTrace.initTaskImpl
            if (owner == "kotlinx/coroutines/scheduling/TaskImpl" && name == "<init>") {
                // The DUP keeps a copy of the object on the stack after initTaskImpl consumes one.
                visitInsn(Opcodes.DUP)
                visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    "com/telsavex/transformer/module/PSTrace",
                    "initTaskImpl",
                    "(Ljava/lang/Object;)V",
                    false
                )
                logger.debug("kotlinx/coroutines/scheduling/TaskImpl::$name$descriptor is visited")
            }
            newVars.clear()
            return
        } else {
            logger.info("PSLogs: replace: $owner::$name$descriptor inside $className::$methodName$methodDesc")
            super.visitMethodInsn(INVOKESTATIC, target.second.className, target.second.methodName, target.second.methodDesc, false)
        }
    }

    /**
     * Declares a field named after this method on the class visitor each time it is called and
     * pushes its value. The field is static exactly when this method is, the same choice lambda
     * creation sites make from the handle kind when they write it.
     */
    protected fun addParentTraceIdField() {
        val parentTraceIdFieldName = getParentTraceIdFieldName(methodName)
        if (isMethodStatic == 0) {
            cv.visitField(
                Opcodes.ACC_PUBLIC,
                parentTraceIdFieldName, "I",
                null, null
            )
            visitVarInsn(Opcodes.ALOAD, 0)
            getField(Type.getType("L$className;"), parentTraceIdFieldName, Type.INT_TYPE)
        } else {
            cv.visitField(
                Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC,
                parentTraceIdFieldName, "I",
                null, null
            )
            getStatic(Type.getType("L$className;"), parentTraceIdFieldName, Type.INT_TYPE)
        }
    }

    /**
     * Stores params for logging methods matched by a special logger
     *
     * @param owner Class name of executed method
     * @param name Name of executed method
     * @param descriptor Method description
     * @param analyzer Analyzer used to match the method
     * @return List of variable ids loaded in stack and handler object
     */
    protected fun storeHandlerParams(
        owner: String,
        name: String,
        descriptor: String,
        analyzer: BaseAnalyzer
    ): Pair<List<Int>?, SpecialLogger?> {
        val handler = config.specialLoggers.find {
            it.method.acceptSubclass(owner, name, descriptor, analyzer) ||
                    it.method.acceptPlatform(owner, name, descriptor, analyzer)
        } ?: return Pair(null, null)
        // Non-static loggers call PSTrace instance methods on the trace local, which is available
        // only after onMethodEnter.
        if (!methodEntered && !handler.static) {
            logger.info("`storeHandlerParams` before `onMethodEnter`: $className$methodName$methodDesc")
            return Pair(null, null)
        }
        val res = ArrayList<Int>()
        // move params from the stack into locals
        val types = getParamTypes(descriptor)
        // Arguments are popped from the top, i.e. the last parameter first, so the list is
        // reversed again to index by parameter position.
        val variables = types.reversed().map {
            val id = newLocal(Type.getType(it))
            storeLocal(id)
            id
        }
        if (handler.logObj) {
            val id = newLocal(Type.getType("L$owner;"))
            storeLocal(id)
            loadLocal(id)
            res.add(0, id)
        }
        val vars = variables.reversed()
        // positions are 0-based parameter indexes into vars; each selected local is appended after
        // the receiver, if any.
        handler.positions?.forEach {
            res.add(vars[it])
        }
        // load params back onto the stack
        vars.forEach {
            loadLocal(it)
        }
        return Pair(res, handler)
    }

    /**
     * Logs the params stored by [storeHandlerParams]
     *
     * @param localVar List of variable ids and handler object returned by [storeHandlerParams]
     * @param name Name written to the build log
     */
    protected fun logHandlerParams(
        localVar: Pair<List<Int>?, SpecialLogger?>, name: String
    ) {
        val (localVarIds, handler) = localVar
        if (localVarIds != null && handler != null && localVarIds.isNotEmpty()) {
            if (!methodEntered && !handler.static) {
                logger.info("`logHandlerParams` before `onMethodEnter`: $className$methodName$methodDesc")
                return
            }
            // For example "logArgs(I)V" gives the name "logArgs" and the descriptor "(I)V".
            val (logName, logDesc) = parseMethod(handler.logMethod!!)
            if (!handler.static) {
                loadLocal(traceVarIndex)
            }
            localVarIds.forEach { loadLocal(it) }
            mv.visitMethodInsn(
                if (handler.static) INVOKESTATIC else INVOKEVIRTUAL,
                "com/telsavex/transformer/module/PSTrace", logName, logDesc, false
            )
            logger.info("PSLogs: Log call params: $className::$methodName$methodDesc | $name")
        }
    }

    /**
     * Logs the result of a method matched by a special logger
     *
     * @param localVar Handler object returned by [storeHandlerParams]
     * @param name Name written to the build log
     */
    protected fun logResult(
        localVar: Pair<List<Int>?, SpecialLogger?>, name: String
    ) {
        val handler = localVar.second
        if (handler != null && handler.logResult) {
            if (!methodEntered && !handler.static) {
                logger.info("`logResult` before `onMethodEnter`: $className$methodName$methodDesc")
                return
            }
            val (logName, logDesc) = parseMethod(handler.logMethod!!)
            // keep a copy of the result in a local
            val resType = getResultType(handler.method.methodDesc)
            val local = newLocal(Type.getType(resType))
            storeLocal(local)
            // restore the result
            loadLocal(local)
            if (!handler.static) {
                loadLocal(traceVarIndex)
            }
            loadLocal(local)
            mv.visitMethodInsn(
                if (handler.static) INVOKESTATIC else INVOKEVIRTUAL,
                "com/telsavex/transformer/module/PSTrace", logName, logDesc, false
            )
            logger.quiet("PSLogs: Log call result: $className::$methodName$methodDesc | $name")
        }
    }

    /**
     * Normalizes dotted names in the stored descriptor to the slash form used in bytecode.
     */
    private fun Method.splitMethodWithDesc() =
        Pair(methodName, methodDesc.replace('.', '/'))

    companion object {

        // Example: "(I[JLjava/lang/String;)V" gives ["I", "[J", "Ljava/lang/String;"]; '['
        // prefixes accumulate until the element type ends, so "[Ljava/lang/Object;" stays one
        // entry. Parsing starts at index 1, skipping the leading '('.
        fun getParamTypes(methodDesc: String): List<String> {
            val rightParIndex = methodDesc.lastIndexOf(')')
            val desc = methodDesc.subSequence(1, rightParIndex)
            val result = mutableListOf<String>()
            var isObjectType = false
            val string = StringBuilder()
            var array = ""
            for (ch in desc) {
                if (!isObjectType) {
                    if (ch == 'L') {
                        isObjectType = true
                    } else if (ch == '[') {
                        array += ch
                    } else {
                        result.add(array + ch)
                        array = ""
                    }
                } else if (ch == ';') {
                    isObjectType = false
                    result.add("${array}L$string;")
                    string.clear()
                    array = ""
                } else {
                    string.append(ch)
                }
            }
            return result
        }

        /**
         * Returns the return type descriptor, e.g. "Ljava/lang/String;" or "I".
         */
        fun getResultType(methodDesc: String): String {
            // For "(I)V" this returns "V".
            val rightParIndex = methodDesc.lastIndexOf(')')
            return methodDesc.subSequence(rightParIndex + 1, methodDesc.length).toString()
        }

        /**
         * Returns method name and method description in (params)return_type desc
         */
        fun parseMethod(location: String): Pair<String, String> {
            // A location without '(' makes indexOf return -1 and substring throw
            // StringIndexOutOfBoundsException.
            val methodDescIdx = location.indexOf('(')
            return Pair(location.substring(0, methodDescIdx), location.substring(methodDescIdx))
        }
    }
}
