/*
 * Rewrites a class by running it through every registered injector that accepts it, in the order
 * they were added, with each pass reading the previous pass's output. Frames are recomputed by
 * writers that resolve common superclasses through the runtime classpath and fall back to the
 * analyzer for types that can't be loaded.
 */
package com.telsavex.transformer.instrumentation.injectors

import com.telsavex.transformer.instrumentation.Context
import java.net.URLClassLoader
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

class InjectorChain(context: Context) {

    private val config = context.config
    private val analyzer = context.analyzer
    private val logger = context.logger

    /**
     * Lets the writers load application classes while computing frames.
     */
    private val classloader = URLClassLoader(config.runtimeClasspath.toTypedArray())
    private val chain = mutableListOf<ClassInjector>()

    private fun createClassWriter() = object : ClassWriter(ClassWriter.COMPUTE_FRAMES or ClassWriter.COMPUTE_MAXS) {
        override fun getClassLoader() = classloader


        override fun getCommonSuperClass(type1: String?, type2: String?): String {
            try {
                return super.getCommonSuperClass(type1, type2)
            } catch (e: TypeNotPresentException) {
                // Keeps whichever type was not the missing one, so the retry pairs it with the
                // missing type's superclass.
                val typeName = if (e.typeName() == type1) type2 else type1
                return processNotFoundType(e, e.typeName(), typeName)
            }
        }

        // Falls back to the analyzer's known superclass of a type that can't be loaded
        private fun processNotFoundType(e: TypeNotPresentException, typeNameNotfound: String, typeName: String?): String {

            logger.info("PSLogs: custom getCommonSuperClass for ${e.typeName()}")

            val attr = analyzer.getClassAttributes(typeNameNotfound)

            // Retries with the missing type's recorded superclass and recurses up the hierarchy
            // until a type loads. With no recorded superclass, the original error is rethrown.
            if (attr?.superName != null) {
                return getCommonSuperClass(attr.superName, typeName)
            } else {
                throw e
            }
        }
    }

    fun instrument(input: ByteArray) : ByteArray {
        var bytecode = input
        var cr = ClassReader(bytecode)
        var cw = createClassWriter()

        val interfaces = analyzer.getFullClassInterfacesRecursively(cr.className)
        val superClasses = analyzer.getSuperClassesRecursively(cr.className)

        // A null filter result leaves the class untouched.
        val methodFilter = config.filter.accept(
            cr.className,
            superClasses,
            interfaces
        ) ?: return input

        // Acceptance is decided once, against the original class and bytes.
        val injectors = chain.filter {
            it.accept(
                className = cr.className,
                superName = cr.superName,
                interfaces = cr.interfaces.toList(),
                bytecode = input
            )
        }

        injectors.forEach {injector ->
            val cv = injector.createClassVisitor(cw, methodFilter)

            try {
                // Old frames are skipped because the writer recomputes them.
                cr.accept(cv, ClassReader.SKIP_FRAMES)
            } catch (e: NoClassDefFoundError) {
                logger.warn("PSLogs NoClassDefFoundError: ${e.message} (skipped)")
                // Any failure discards the work of earlier injectors as well and returns the
                // original bytes.
                return input
            }catch (e: Throwable) {
                logger.warn("PSLogs: can't inject class ${e.cause} (skipped)\n${e.stackTraceToString()}")
                return input
            }

            bytecode = cw.toByteArray()

            // Each pass needs a fresh writer and a reader over the latest output.
            cw = createClassWriter()
            cr = ClassReader(bytecode)
        }

        return bytecode
    }


    /**
     * Returns this so injectors can be added fluently; insertion order is the order in which they
     * run.
     */
    fun add(classInjector: ClassInjector) : InjectorChain {
        chain.add(classInjector)
        return this
    }
}
