/*
 * Holds the instrumentation configuration, class analyzer and build logger together in one object.
 */
package com.telsavex.transformer.instrumentation

import com.telsavex.transformer.analysis.analyzers.BaseAnalyzer
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger

class Context(val config: InstrumentationConfig, val analyzer: BaseAnalyzer, val logger: Logger)
