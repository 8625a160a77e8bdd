package com.telsavex.transformer.util.analysis

import com.telsavex.transformer.analysis.analyzers.AnalyzerChain
import com.telsavex.transformer.analysis.analyzers.ClassAnalyzer
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.analysis.usages.CollectUsagesClassVisitor
import com.telsavex.transformer.analysis.usages.UsageIndex
import com.telsavex.transformer.analysis.usages.UsageIndexImpl
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.util.ServiceLocator
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode

/** Analyses the bytes of one class; a step is run over all classes before the next step starts. */
fun interface AnalyzerStep {
    fun analyze(bytecode: ByteArray)
}

/**
 * Steps are built per transform over the shared storage, so the steps of one run see each other's
 * stored data.
 */
fun interface AnalyzerStepFactory {
    fun createAnalyzerStep(storage: Storage, config: InstrumentationConfig, logger: Logger): AnalyzerStep

    companion object {
        /** Stores the attributes of every class. */
        val CLASSES = AnalyzerStepFactory { storage, _, logger -> ClassAnalyzer(storage, logger) }

        /** Pins methods by usage and collects the usage index, once all attributes are stored. */
        val USAGES = AnalyzerStepFactory { storage, config, logger ->
            val chain = AnalyzerChain(storage, config, logger)
            val usageIndex = UsageIndexImpl(chain)
            // Later lookups through ServiceLocator get these instances. Each USAGES step created
            // replaces the registrations of the previous one.
            ServiceLocator.register(AnalyzerChain::class.java, chain)
            ServiceLocator.register(UsageIndex::class.java, usageIndex)
            AnalyzerStep { bytecode ->
                chain.analyze(bytecode)
                // chain.analyze is outside the try, so its failures propagate. Only a failure to
                // collect usages is logged, and that class is skipped.
                try {
                    // Stack map frames are not needed to collect usages, so they are skipped.
                    ClassReader(bytecode).accept(CollectUsagesClassVisitor(ClassNode(), usageIndex), ClassReader.SKIP_FRAMES)
                } catch (e: Throwable) {
                    logger.info("PSLogs: can't collect usages (skipped): ${e.message}")
                }
            }
        }
    }
}
