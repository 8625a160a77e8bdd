/*
 * Collects the settings for instrumentation, from classpath and class filter to logger lists,
 * saving switches, frame sampling, location mapping and session options. Only version, runtime
 * classpath, visit logging, zero-shot mode and the filter lack defaults. Ignore patterns arrive as
 * raw strings and become glob filters once, at construction.
 */
package com.telsavex.transformer.instrumentation

import com.telsavex.transformer.instrumentation.filters.ClassFilter
import com.telsavex.transformer.instrumentation.filters.GlobFilter
import com.telsavex.transformer.instrumentation.location.LocationMapSettings
import com.telsavex.transformer.instrumentation.logging.special.ArgsLogger
import com.telsavex.transformer.instrumentation.logging.special.SpecialLogger

import java.net.URL

class InstrumentationConfig(
    val version: String,
    val runtimeClasspath: List<URL>,
    val logVisits: Boolean,
    val zeroShot: Boolean,
    val filter: ClassFilter,
    val argsLoggers: MutableList<ArgsLogger> = arrayListOf(),
    val specialLoggers: List<SpecialLogger> = emptyList(),
    val savingEnabled: Boolean = false,
    val savingClassesEnabled: Boolean = false,
    val savingSlicesEnabled: Boolean = false,
    val frameCounterEnabled: Boolean = false,
    val frameSampleRate: Int = 0,
    val frameSampleFlushRate: Int = 0,
    val frameSamplePreCompressEnabled: Boolean = false,
    val frameSampleScaling: Float = 1f,
    val frameRenderingDelaySamplingThreshold: Long = 0,
    val frameCapturingOffMainEnabled: Boolean = false,
    val locationMapSettings: LocationMapSettings? = null,
    ignoreClassesList: List<String> = emptyList(),
    val buildID: String = "UNK",
    val userSessionRemoteLoggingEnabled: Boolean = false,
    val applicationToken: String? = null,
    val userSessionClearPictureEnabled: Boolean = false
) {
    /**
     * Each pattern becomes its own GlobFilter in list order, and an empty list yields no filters.
     */
    val ignoreClassesFilterList: List<GlobFilter> = ignoreClassesList.map { GlobFilter(it) }
}
