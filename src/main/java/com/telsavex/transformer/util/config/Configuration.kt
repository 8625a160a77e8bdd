/*
 * Holds the transformer's settings and loads them from YAML with hoplite, whose nested data
 * classes match YAML sections by property name. Parameters with defaults fall back to those values
 * when their section is absent. `loadConfigOrThrow` throws when a required value, such as
 * `filter`, `storage` or a non-defaulted field inside a present section, is missing or cannot be
 * decoded. The companion offers loading from a file or from a string. A third variant attaches
 * cached files afterwards inside `Secret`, so the printed configuration does not expose their
 * contents.
 */
package com.telsavex.transformer.util.config

import com.sksamuel.hoplite.ConfigLoader
import com.sksamuel.hoplite.yaml.YamlPropertySource
import java.io.File

data class Configuration(
    val logger: LoggerSpec = LoggerSpec(),
    val filter: FilterSpec,
    val instrument: InstrumentSpec = InstrumentSpec(),
    val storage: StorageSpec,
    val args: ArgsLoggerSpec?,
    var frameCounter: FrameCounterSpec?,
    val special: List<SpecialLoggerSpec> = listOf(),
    val cachedConfigFiles: Secret<Map<String, String>>? = null,
    var deps: List<String> = listOf(),
    val locationMap: LocationMapSpec?,
    val usages: UsagesSpec?,
    val ignoreClassesList: List<String> = listOf(),
    var userSession:  UserSessionSpec?
) {

    /**
     * Declared in the body rather than the constructor, so the loader never fills it and it is
     * left out of `equals`, `hashCode`, `toString` and `copy`; every copy starts again at "UNK".
     */
    var pluginVersion: String = "UNK"

    data class FilterSpec(
        val zeroShot: Boolean = false,
        val include: List<FilterItemSpec> = listOf(),
        val exclude: List<FilterItemSpec> = listOf(),
        val pinned: List<FilterItemSpec> = listOf()
    )

    data class FilterItemSpec(
        val pattern: String?,
        val inverse: Boolean = false,
        val extends: List<String> = listOf(),
        val prevent: List<String> = listOf(),
        val filename: String?,
        val local: String?,
        val github: String?,
        val psfilename: String?,
        val psfileid: String?,
    )

    data class LoggerSpec(
        val visits: Boolean = false,
        val injects: Boolean = false,
    )

    data class InstrumentSpec(
        val kotlin: Boolean = true,
        val java: Boolean = true,
    )

    data class StorageSpec(
        val savingEnabled: Boolean = false,
        val savingClassesEnabled: Boolean = false,
        val savingSlicesEnabled: Boolean = false
    )

    data class ArgsLoggerSpec(
        val methods: List<ArgsLoggerItemSpec>,
    )

    data class ArgsLoggerItemSpec(
        val location: String,
        val expansion: List<String>?,
    )

    data class FrameCounterSpec(
        val version: String,
        val enabled: Boolean,
        val sampleRate: Int?,
        val sampleFlushRate: Int?,
        val samplePreCompressEnabled: Boolean?,
        val sampleScaling: Float?,
        val renderingDelaySamplingThreshold: Long?,
        val captureOffMainEnabled: Boolean?
    )

    data class UserSessionSpec(
        val version: String,
        val remoteLoggingEnabled: Boolean,
        val clearPictureEnabled: Boolean = false
    )

    data class SpecialLoggerSpec(
        val location: String,
        val position: Int = -1,
        val logMethod: String,
        val multiplePositions: List<Int>? = null,
        val logObj: Boolean = false,
        val static: Boolean = false,
        val logResult: Boolean = false
    )


    data class LocationMapSpec(
        val path: String?,
        val mixedMode: Boolean = false,
        val legacy: Boolean = false,
    )

    data class UsagesSpec(
        val methods: List<String>,
        val classes: List<String>,
        val mixedMode: Boolean = false
    )

    // Keeps the wrapped value out of toString output
    class Secret<T>(val data: T) {
        // The generated `toString` of `Configuration` calls this for `cachedConfigFiles`, so the
        // map is hidden there while `data` stays readable in code.
        override fun toString(): String {
            return ""
        }
    }

    companion object {
        fun fromYaml(file: File): Configuration {
            val loader = ConfigLoader()
            // Reads the file as the only source; there is no fallback to other files or
            // environment values.
            return loader.loadConfigOrThrow<Configuration>(file)
        }

        fun fromYaml(yaml: String): Configuration {
            val loader = ConfigLoader.Builder()
                .addSource(YamlPropertySource(yaml))
                .build()

            // The YAML text itself is the sole property source, so nothing else can supply missing
            // values.
            return loader.loadConfigOrThrow<Configuration>()
        }

        /**
         * The map is attached after parsing, so it is never read from YAML. Any
         * `cachedConfigFiles` value present in the YAML is replaced, while all other loaded fields
         * are kept by `copy`.
         */
        fun fromYamlAndCachedFiles(yaml: String, cachedConfigFiles: Map<String, String>): Configuration {
            return fromYaml(yaml)
                .copy(
                    cachedConfigFiles = Secret(cachedConfigFiles)
                )
        }
    }
}
