/*
 * Runs several analyzers over the same class bytecode in a fixed order and sums the pinned-method
 * counts they report. All analyzers share one storage, so attributes recorded first are visible to
 * later ones; filtering joins only in zero-shot mode.
 */
package com.telsavex.transformer.analysis.analyzers

import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger

/**
 * Collects all analyzer as the one.
 */
class AnalyzerChain(storage: Storage, private val config: InstrumentationConfig, logger: Logger): BaseAnalyzer(storage) {
    /**
     * ClassAnalyzer comes first so a class's attributes are stored before usage analysis reads
     * them.
     */
    private var analyzers: MutableList<BaseAnalyzer> = mutableListOf(
        ClassAnalyzer(storage, logger),
        UsageAnalyzer(storage, config, logger)
    )

    private var numPinnedUsageMethods = 0
    private var numPinnedFilterMethods = 0

    init {
        // FilterAnalyzer is appended, so it runs after the other two.
        if (config.zeroShot) {
            analyzers.add(FilterAnalyzer(storage, config, logger))
        }
    }

    override fun analyze(bytecode: ByteArray) {
        analyzers.forEach {
            it.analyze(bytecode)
            if (config.zeroShot && it is FilterAnalyzer) {
                // A missing metric skips only this analyzer's addition, acting like continue;
                // counts keep accumulating across analyze calls.
                numPinnedFilterMethods += it.getMetrics()[FilterAnalyzer.PINNED_METHODS_METRIC] ?: return@forEach
            } else if (it is UsageAnalyzer){
                numPinnedUsageMethods += it.getMetrics()[UsageAnalyzer.PINNED_METHODS_METRIC] ?: return@forEach
            }
        }
    }

    override fun getMetrics(): Map<String, Int> {
        return if (config.zeroShot) {
            mapOf(
                UsageAnalyzer.PINNED_METHODS_METRIC to numPinnedUsageMethods,
                FilterAnalyzer.PINNED_METHODS_METRIC to numPinnedFilterMethods,
            )
        } else {
            mapOf(UsageAnalyzer.PINNED_METHODS_METRIC to numPinnedUsageMethods)
        }
    }
}
