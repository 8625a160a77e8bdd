/*
 * Reuses UsageAnalyzer's whole analyze and metrics flow and changes two things: each class is
 * walked by a FilterClassVisitor, and pinned-method counts are reported under their own metric
 * key.
 */
package com.telsavex.transformer.analysis.analyzers

import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.analysis.visitors.BaseClassVisitor
import com.telsavex.transformer.analysis.visitors.FilterClassVisitor
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import org.objectweb.asm.ClassWriter

class FilterAnalyzer(
    storage: Storage, config: InstrumentationConfig, private val logger: Logger
) : UsageAnalyzer(storage, config, logger) {
    /**
     * The separate key keeps filter-pinned counts apart from usage-pinned counts in getMetrics.
     */
    override val pinnedMethodsMetric = PINNED_METHODS_METRIC

    override fun createClassVisitor(cw: ClassWriter): BaseClassVisitor {
        return FilterClassVisitor(cw, this, logger)
    }

    companion object {
        const val PINNED_METHODS_METRIC: String = "numberOfFilterPinnedMethods"
    }
}
