/*
 * Runs a visitor over one class's bytecode and adds the methods it marks for pinning to the
 * instrumentation config's filter. analyze resets the counter, rewrites the class through a
 * frame-computing ClassWriter and lets the visitor fill methodsToPin. It then adds those methods
 * as an include filter. getMetrics reports the count from the latest analyze call only. Subclasses
 * supply their own visitor through createClassVisitor and their own metric key.
 */
package com.telsavex.transformer.analysis.analyzers

import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.analysis.visitors.BaseClassVisitor
import com.telsavex.transformer.analysis.visitors.UsageClassVisitor
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.filters.EnumerativeClassFilter
import com.telsavex.transformer.instrumentation.filters.IncludeExcludeFilter
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import java.net.URLClassLoader
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

open class UsageAnalyzer(
    storage: Storage,
    private val config: InstrumentationConfig,
    private val logger: Logger
) : BaseAnalyzer(storage) {
    private var numPinnedMethods = 0
    protected open val pinnedMethodsMetric = PINNED_METHODS_METRIC

    /**
     * Built once per analyzer from the runtime classpath and reused for every class analyzed.
     */
    internal val classloader = URLClassLoader(config.runtimeClasspath.toTypedArray())

    open fun createClassVisitor(cw: ClassWriter): BaseClassVisitor {
        return UsageClassVisitor(cw, config, this, logger)
    }

    override fun analyze(bytecode: ByteArray) {
        numPinnedMethods = 0
        val cr = ClassReader(bytecode)
        // Common superclasses are resolved against the project's runtime classpath
        val cw: ClassWriter = object : ClassWriter(cr, COMPUTE_MAXS or COMPUTE_FRAMES) {
            override fun getClassLoader(): ClassLoader {
                return classloader
            }
        }

        val classVisitor = createClassVisitor(cw)

        try {
            cr.accept(classVisitor, ClassReader.SKIP_FRAMES)
        } catch (e: NoClassDefFoundError) {
            logger.info("PSLogs NoClassDefFoundError: " + e.message)
        } catch (e: Throwable) {
            logger.info("PSLogs can't analyze " + cr.className + ": " + e.message + " (skipped)")
        }

        // Checked even after a caught failure, so any methods the visitor collected before it are
        // still pinned.
        if (classVisitor.methodsToPin.isNotEmpty()) {
            (config.filter as? IncludeExcludeFilter)?.include?.add(
                EnumerativeClassFilter(
                    classVisitor.methodsToPin.toSet()
                )
            )
            logger.debug(">>>>>> Added to pinned:")
            classVisitor.methodsToPin.forEach {
                logger.debug("${it.className} ${it.methodName} ${it.methodDesc}")
            }
            // The filter is extended only when it is an IncludeExcludeFilter, but the count is
            // recorded either way; the filter receives a set built from the methods, while this
            // uses the raw size.
            numPinnedMethods = classVisitor.methodsToPin.size
        }
    }

    override fun getMetrics(): Map<String, Int> {
        return mapOf(
            pinnedMethodsMetric to numPinnedMethods
        )
    }

    companion object {
        const val PINNED_METHODS_METRIC: String = "numberOfUsagePinnedMethods"
    }
}
