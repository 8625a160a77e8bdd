/*
 * Builds the bytecode instrumentation setup for one build from a Configuration, then rewrites
 * class files with it. doInit runs the subclass's platform analysis and turns each filter spec
 * into a class filter; a spec can be a file, cached text, local YAML globs, a GitHub location, the
 * spec tool or a single pattern. It then assembles an InstrumentationConfig, one analyzer step per
 * factory and an injector chain. Two composable filter chains are shared state: postAnalyze adds
 * usage-derived classes to them, and doInit wraps them as the include and exclude sides of the
 * final filter. processClassStream and isInstrumentableClassFile read fields that only doInit
 * sets, so doInit must run first.
 */
package com.telsavex.transformer.util.transforms

import com.telsavex.transformer.analysis.analyzers.AnalyzerChain
import com.telsavex.transformer.analysis.storage.Storage
import com.telsavex.transformer.analysis.usages.UsageIndex
import com.telsavex.transformer.instrumentation.Context
import com.telsavex.transformer.instrumentation.InstrumentationConfig
import com.telsavex.transformer.instrumentation.Method
import com.telsavex.transformer.instrumentation.filters.ClassFilter
import com.telsavex.transformer.instrumentation.filters.ComposableClassFilterChain
import com.telsavex.transformer.instrumentation.filters.EnumerativeClassFilter
import com.telsavex.transformer.instrumentation.filters.GlobFilter
import com.telsavex.transformer.instrumentation.filters.IncludeExcludeFilter
import com.telsavex.transformer.instrumentation.filters.InverseFilter
import com.telsavex.transformer.instrumentation.injectors.InjectorChain
import com.telsavex.transformer.instrumentation.injectors.JavaClassInjector
import com.telsavex.transformer.instrumentation.injectors.KotlinClassInjector
import com.telsavex.transformer.instrumentation.injectors.PSTraceClassInjector
import com.telsavex.transformer.instrumentation.injectors.RNSystraceClassInjector
import com.telsavex.transformer.instrumentation.injectors.TraceClassInjector
import com.telsavex.transformer.instrumentation.location.LocationMapSettings
import com.telsavex.transformer.instrumentation.logging.buildlog.BuildEventLog
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.instrumentation.logging.special.ArgsLogger
import com.telsavex.transformer.instrumentation.logging.special.SpecialLogger
import com.telsavex.transformer.util.ServiceLocator
import com.telsavex.transformer.util.div
import com.telsavex.transformer.util.getConfigGitHubLocation
import com.telsavex.transformer.util.getConfigGitHubToken
import com.telsavex.transformer.util.loadPSProperties
import com.telsavex.transformer.util.analysis.AnalyzerStep
import com.telsavex.transformer.util.analysis.AnalyzerStepFactory
import com.telsavex.transformer.util.config.ConfigLoader
import com.telsavex.transformer.util.config.Configuration
import com.telsavex.transformer.util.config.ConfigurationException
import com.telsavex.transformer.util.filters.GlobListFilter
import com.telsavex.transformer.util.filters.SimpleFilter
import com.telsavex.transformer.util.location.GitHubLocation
import com.sksamuel.hoplite.yaml.YamlPropertySource

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.URL
import java.util.NoSuchElementException
import java.util.Properties
import java.util.concurrent.TimeUnit

import org.apache.commons.io.IOUtils

/**
 * Subclasses supply the runtime classpath, project root and platform analysis. buildId feeds only
 * the location map settings, while applicationToken is passed unchanged into the instrumentation
 * config.
 */
abstract class TransformInitializer(
    val config: Configuration,
    val storage: Storage,
    private val analyzerStepFactories: List<AnalyzerStepFactory>,
    private val buildId: String,
    private val applicationToken: String?,
    private val logger: Logger
) {
    /**
     * Include side of the final filter: it gets usage-derived classes from postAnalyze and, in
     * mixed mode, the configured include/exclude/pinned composite.
     */
    private val composableFilter = ComposableClassFilterChain()
    /**
     * Exclude side of the final filter; it gets the classes that postAnalyze finds through
     * findUsagesBy on the PSTrace module class.
     */
    private val composableFilterReversed = ComposableClassFilterChain()
    /**
     * Set in doInit; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var injectConfig: InstrumentationConfig
    private lateinit var injectorChain: InjectorChain
    /**
     * Stays null when no BuildEventLog is registered, and every later log call is then skipped
     * through the safe call.
     */
    private var eventLog: BuildEventLog? = null
    /**
     * One step per factory, in factory order, built in doInit after injectConfig exists.
     */
    lateinit var analyzerSteps: List<AnalyzerStep>

    /**
     * A missing registration surfaces as NoSuchElementException and only leaves eventLog null.
     */
    init {
        try {
            eventLog = ServiceLocator.get(BuildEventLog::class.java)
        } catch (e: NoSuchElementException) {
            // swallow
        }
    }

    abstract fun buildRuntimeClasspath(): MutableList<URL>
    abstract val projectRoot: File
    abstract fun analyzePlatform()

    /**
     * Needs a UsageIndex registered in ServiceLocator. Configured method strings use the
     * "owner::name(desc)" form, and each method's or class's usage count goes to the event log.
     */
    protected fun postAnalyze() {
        val usageService = ServiceLocator.get(UsageIndex::class.java)
        val usageClasses = mutableSetOf<Method>()
        config.usages?.methods?.forEach {
            val method = it.parseLocation()
            val newUsages = usageService.findUsagesOf(method)
            usageClasses.addAll(newUsages)
            eventLog?.log(
                BuildEventLog.METHOD_USAGE, mapOf(
                    BuildEventLog.METHOD_USE_NAME_PARAMETER to method,
                    BuildEventLog.METHOD_USE_NUMBER_PARAMETER to newUsages.size
                )
            )
        }

        config.usages?.classes?.forEach {
            val newUsages = usageService.findUsagesOf(it)
            usageClasses.addAll(newUsages)
            eventLog?.log(
                BuildEventLog.CLASS_USAGE, mapOf(
                    BuildEventLog.CLASS_USE_NAME_PARAMETER to it,
                    BuildEventLog.CLASS_USE_NUMBER_PARAMETER to newUsages.size
                )
            )
        }
        // Added even when nothing was configured, in which case the set is empty.
        composableFilter.add(EnumerativeClassFilter(usageClasses))

        // Classes returned here go to the exclude side of the final filter.
        val usageMethods =
            usageService.findUsagesBy("com/telsavex/transformer/module/PSTrace", true)
        composableFilterReversed.add(EnumerativeClassFilter(usageMethods))
    }

    /**
     * Produces for example "BRANCH=main;COMMIT=ab12cd3;". When git cannot run, execute returns
     * "UNK" for both parts.
     */
    private fun getGitData(workingDir: File): String {
        val branch = execute(workingDir, "git rev-parse --abbrev-ref HEAD").trim()
        val commit = execute(workingDir, "git rev-parse --short HEAD").trim()
        return "BRANCH=$branch;COMMIT=$commit;"
    }

    /**
     * "com/foo/Bar::run(I)V" gives owner "com/foo/Bar", name "run" and descriptor "(I)V". If "::"
     * or "(" is missing, indexOf returns -1 and substring throws.
     */
    private fun String.parseLocation(): Method {
        val methodNameIdx = indexOf("::")
        val methodDescIdx = indexOf("(")
        return Method(
            substring(0, methodNameIdx),
            substring(methodNameIdx + 2, methodDescIdx),
            substring(methodDescIdx)
        )
    }

    /**
     * Platform analysis comes first; filters, loggers and config are built next, and the injector
     * chain last because it needs the finished config.
     */
    fun doInit() {
        analyzePlatform()

        // mapNotNull drops specs whose buildFilter returned null, which happens only when a local
        // YAML file is missing.
        val inclusionFilterList = config.filter.include.mapNotNull {
            buildFilter(
                config,
                it,
                this.projectRoot
            )
        }.toMutableList()
        val exclusionFilterList =
            config.filter.exclude.mapNotNull { buildFilter(config, it, projectRoot) }
                .toMutableList()
        val pinnedFilterList = config.filter.pinned.mapNotNull {
            buildFilter(
                config,
                it,
                projectRoot
            )
        }
        // The PSTrace, PSTraceKt and userflow globs are always pinned, after any configured pinned
        // filters.
        val pinnedFilterListWithGlobs =
            pinnedFilterList.plus(listOf(
                GlobFilter("com/telsavex/transformer/module/PSTrace"),
                GlobFilter("com/telsavex/transformer/module/PSTraceKt"),
                GlobFilter("com/telsavex/userflow/*")
            )).toMutableList()

        val composite = IncludeExcludeFilter(
            include = inclusionFilterList,
            exclude = exclusionFilterList,
            pinned = pinnedFilterListWithGlobs
        )

        val runtimeClasspath = buildRuntimeClasspath()

        val frameCounterEnabled = config.frameCounter?.enabled ?: false
        // Application.onCreate is always logged first with the receiver object, and configured
        // special loggers follow it.
        val specialLoggers = mutableListOf(SpecialLogger(
            Method("android/app/Application", "onCreate", "()V"),
            logMethod = "logApplication(Landroid/app/Application;)V",
            logObj = true))
        specialLoggers.addAll(
            config.special.map {
                // A non-negative position becomes a one-element list; any negative value selects
                // multiplePositions instead.
                SpecialLogger(
                    it.location.parseLocation(),
                    if (it.position >= 0) listOf(it.position) else it.multiplePositions,
                    it.logMethod,
                    it.logObj,
                    it.static,
                    it.logResult
                )
            }
        )

        // A missing usages section or a null mixedMode counts as true. When it is false, only the
        // usage-derived filters decide inclusion.
        if (config.usages?.mixedMode ?: true) {
            composableFilter.add(composite)
        }

        // The frame sampling fields take config values only when the frame counter is enabled;
        // otherwise they fall back to 0, 0, false, 1.0f, 20L and false. The buildID here is the
        // git branch/commit string, not the buildId parameter.
        injectConfig = InstrumentationConfig(
            version = config.pluginVersion,
            runtimeClasspath = runtimeClasspath,
            logVisits = config.logger.visits,
            zeroShot = config.filter.zeroShot,
            filter = IncludeExcludeFilter(
                mutableListOf<ClassFilter>(composableFilter),
                mutableListOf<ClassFilter>(composableFilterReversed)
            ),
            argsLoggers = config.args?.methods?.map {
                // An expansion line "2:name" maps 2 to "name", and "3" maps 3 to null. Only the
                // no-colon form is trimmed, so a non-numeric index throws NumberFormatException
                // out of doInit.
                val expansion = it.expansion?.associate { line ->
                    if (line.contains(":")) {
                        val pos = line.split(':')
                        pos[0].toInt() to pos[1]
                    } else {
                        line.trim().toInt() to null
                    }
                }
                // Without expansion lines the logger gets an empty map.
                ArgsLogger(it.location.parseLocation(), expansion ?: mapOf())
            }?.toMutableList() ?: mutableListOf(),
            specialLoggers = specialLoggers,
            savingEnabled = config.storage.savingEnabled,
            savingClassesEnabled = config.storage.savingClassesEnabled,
            savingSlicesEnabled = config.storage.savingSlicesEnabled,
            frameCounterEnabled = frameCounterEnabled,
            frameSampleRate = if (frameCounterEnabled) config.frameCounter?.sampleRate ?: 0 else 0,
            frameSampleFlushRate = if (frameCounterEnabled) config.frameCounter?.sampleFlushRate ?: 0 else 0,
            frameSamplePreCompressEnabled = if (frameCounterEnabled) config.frameCounter?.samplePreCompressEnabled ?: false else false,
            frameSampleScaling = if (frameCounterEnabled) config.frameCounter?.sampleScaling ?: 1.0f else 1.0f,
            frameRenderingDelaySamplingThreshold = if (frameCounterEnabled) config.frameCounter?.renderingDelaySamplingThreshold ?: 20L else 20L,
            frameCapturingOffMainEnabled = if (frameCounterEnabled) config.frameCounter?.captureOffMainEnabled ?: false else false,
            locationMapSettings = config.locationMap?.let { LocationMapSettings(buildId, it.mixedMode, it.legacy) },
            ignoreClassesList = config.ignoreClassesList,
            buildID = getGitData(projectRoot),
            userSessionRemoteLoggingEnabled = config.userSession?.remoteLoggingEnabled ?: false,
            applicationToken = applicationToken,
            userSessionClearPictureEnabled = config.userSession?.clearPictureEnabled ?: false
        )

        // Every factory receives the same storage, config and logger.
        analyzerSteps = analyzerStepFactories.map {
            it.createAnalyzerStep(storage, injectConfig, logger)
        }

        // Needs an AnalyzerChain registered in ServiceLocator; all class injectors except the RN
        // one share this context.
        val classAnalyzer = ServiceLocator.get(AnalyzerChain::class.java)
        val context = Context(injectConfig, classAnalyzer, logger)
        injectorChain = InjectorChain(context)
        // PSTrace, RNSystrace and Trace injectors are always added, in this order; the Kotlin and
        // Java injectors follow only when their flags are set.
        injectorChain.add(PSTraceClassInjector(context))
        injectorChain.add(RNSystraceClassInjector())
        injectorChain.add(TraceClassInjector(context))
        if (config.instrument.kotlin) {
            injectorChain.add(KotlinClassInjector(context))
        }
        if (config.instrument.java) {
            injectorChain.add(JavaClassInjector(context))
        }
    }

    /**
     * Picks the source from the first non-null of filename, local, github, psfileid/psfilename,
     * and otherwise uses pattern. Any exception is wrapped in ConfigurationException, except the
     * missing local file case, which returns null.
     */
    private fun buildFilter(
        configuration: Configuration,
        configItem: Configuration.FilterItemSpec,
        projectRoot: File
    ): ClassFilter? {
        val configLogger = { logString: String ->
            logger.info(logString)
        }
        val configLoader = ConfigLoader(configLogger)
        return try {
            if (configItem.filename != null) {
                // Text already cached under the same name is used in place of reading the file.
                val cachedFilter = configuration.cachedConfigFiles?.data
                    ?.get(configItem.filename)
                // Relative filenames resolve under projectRoot; a missing file throws and fails
                // the whole config.
                val filterContents = cachedFilter
                    ?.also { logger.info("Loading filters from cached value ${configItem.filename}") }
                    ?: File(configItem.filename).let { filterFile ->
                        if (filterFile.isAbsolute) filterFile else projectRoot / configItem.filename
                    }
                        .also { logger.info("Loading filters from ${it.absolutePath}") }
                        .readText()
                SimpleFilter(loadFilterData(filterContents), this.logger)
            } else if (configItem.local != null) {
                val cachedFilter = configuration.cachedConfigFiles?.data
                    ?.get(configItem.local)
                val yaml = cachedFilter
                    ?.also {
                        logger.info("Loading local filters from cached value ${configItem.local}")
                    } ?: try {

                    File(configItem.local).let { filterFile ->
                        if (filterFile.isAbsolute)
                            filterFile
                        else
                            projectRoot / configItem.local
                    }
                        .also { logger.info("Loading local filters from ${it.absolutePath}") }
                        .readText()
                } catch (e: FileNotFoundException) {
                    // Unlike the filename branch, a missing local YAML file is tolerated and the
                    // spec is skipped.
                    return null

                }
                GlobListFilter(
                    loadGlobData(yaml)
                )

            } else if (configItem.github != null) {
                val properties = loadPSProperties(projectRoot, configLogger)
                val repo = getConfigGitHubLocation(properties, configLogger)
                // A relative GitHub spec takes its default ref from the configured repo location,
                // or from "main" when none is configured.
                val baseRef = if (repo == null) {
                    "main"
                } else {
                    GitHubLocation.fromString(repo).ref
                }
                val loc = GitHubLocation.fromString(configItem.github, baseRef)
                logger.info("Loading filters from $loc")
                SimpleFilter(loadFilterData(
                    loc.load(
                        getConfigGitHubToken(
                            properties,
                            configLogger
                        )
                    )
                ), logger)
            } else if (configItem.psfileid != null || configItem.psfilename != null) {
                logger.info("Loading filters from spec")
                SimpleFilter(loadFilterData(
                    configLoader.loadFilterPSTool(
                        configItem,
                        loadPSProperties(
                            projectRoot,
                            configLogger
                        )
                    )
                ), logger)
            } else {
                // With no other source set, pattern must be present; null throws, and the result
                // is wrapped as a ConfigurationException.
                val filterPattern = configItem.pattern!!
                val filter = GlobFilter(filterPattern, configItem.extends, configItem.prevent)

                // inverse only wraps the glob filter; the extends and prevent options still apply
                // inside it.
                if (configItem.inverse) {
                    InverseFilter(filter)
                } else {
                    filter
                }
            }
        } catch (e: Exception) {
            throw ConfigurationException(e)
        }
    }

    /**
     * Keeps only the name field of each valid line, and the set merges duplicate names.
     */
    private fun loadFilterData(text: String): Set<String> {
        val result = mutableSetOf<String>()
        for(line in text.split("\n")) {
            // blank lines and comments are skipped silently
            if(line.isEmpty() || line.trim().startsWith("#")) {
                continue
            }
            // The field count is taken from the raw line, before any leading '^' is removed.
            if(line.split("|").size != FilterParams.FIELDS) {
                logger.warn("Can't parse line '$line'")
                continue
            }

            try {
                // A leading '^' is stripped before parsing, so "^a|b" and "a|b" give the same
                // name.
                result.add(FilterParams(if(line.startsWith("^")) line.substring(1) else line).name)
            } catch (e: Exception) {
                logger.warn("Can't parse line '$line'")
            }
        }

        // The count is taken after duplicates are merged.
        logger.quiet("Found ${result.size} filters")
        eventLog?.log(BuildEventLog.FILTERS_NUMBER, result.size)


        return result
    }

    /**
     * Expected YAML shape: a top-level "patterns" list of glob strings.
     */
    data class LocalPatterns(val patterns: List<String>)
    private fun loadGlobData(yaml: String): List<GlobFilter> {
        logger.quiet("Loading filters from Glob")
        /**
         * Throws when the YAML does not match LocalPatterns, and buildFilter wraps that as a
         * ConfigurationException.
         */
        val config = com.sksamuel.hoplite.ConfigLoader.Builder()
            .addSource(YamlPropertySource(yaml))
            .build()
            .loadConfigOrThrow<LocalPatterns>(emptyList<String>())

        /**
         * Each pattern becomes a plain glob with no extends, prevent or inverse options.
         */
        val result = config.patterns.map { pattern -> GlobFilter(pattern) }
        logger.quiet("Found ${result.size} glob filters")

        return result
    }

    /**
     * Reads the whole class into memory. When any injector throws, the original bytes are written
     * unchanged, so one bad class does not stop the build.
     */
    fun processClassStream(name: String, inputStream: InputStream, outputStream: OutputStream) {
        val input = IOUtils.toByteArray(inputStream)

        val byteArray = try {
            injectorChain.instrument(input)

        } catch (e: Exception) {
            logger.error("Failed to instrument $name, using original contents", e)
            input
        }
        IOUtils.write(byteArray, outputStream)
    }

    /**
     * ANDROID_JAR_PATH wins if that path exists. After it come sdkDirectory, ANDROID_HOME,
     * ANDROID_SDK_ROOT, ANDROID_SDK_HOME, the android.home property, and then sdk.dir and
     * android.dir from local.properties. The first candidate holding the platform jar is returned,
     * or null.
     */
    protected fun tryGetStubsJarPath(sdkVersion: String, sdkDirectory: File?): File? {
        // Check environment variable ANDROID_JAR_PATH
        System.getenv("ANDROID_JAR_PATH")?.let { absoluteAndroidJarPath ->
            logger.quiet("Trying SDK directory: $absoluteAndroidJarPath")
            val fileByPath = File(absoluteAndroidJarPath)
            if (fileByPath.exists()) {
                logger.quiet("Found android.jar in: $absoluteAndroidJarPath")
                return fileByPath
            }
        }

        val sdkCandidates = mutableListOf(
            System.getenv("ANDROID_HOME"),
            System.getenv("ANDROID_SDK_ROOT"),
            System.getenv("ANDROID_SDK_HOME"),
            System.getProperty("android.home")
        )

        // Inserting at index 0 lets the explicit directory be tried before the environment values.
        sdkDirectory?.absolutePath?.let { sdkCandidates.add(0,it) }
        val localProperties = projectRoot / "local.properties"
        if (localProperties.exists()) {
            val properties = Properties()
            // Missing keys add null entries, which tryGetJar skips.
            InputStreamReader(FileInputStream(localProperties), Charsets.UTF_8).use { properties.load(it) }
            sdkCandidates.add(properties.getProperty("sdk.dir"))
            sdkCandidates.add(properties.getProperty("android.dir"))
        }
        // distinct keeps each directory's first position, so repeated values are tried only once.
        sdkCandidates.distinct().forEach {
            logger.quiet("Trying SDK directory: $it")
            val androidJar = tryGetJar(sdkVersion, it)
            if(androidJar != null) {
                logger.quiet("Found android.jar in ${androidJar.absolutePath}")
                return androidJar
            }
        }

        // Nulls are filtered from the listing here.
        logger.warn("android.jar for platform $sdkVersion not found inside\n${sdkCandidates.filterNotNull().distinct().joinToString("\n")}\nPlease explicitly set path to android.jar with ANDROID_JAR_PATH")

        return null
    }

    /**
     * For sdkVersion "android-33", <sdk>/platforms/android-33/android.jar is tried first, then
     * <sdk>/sdk/platforms/android-33/android.jar.
     */
    private fun tryGetJar(sdkVersion: String, sdkPathString: String?): File? {
        if(sdkPathString == null) {
            return null
        }
        val sdkPath = File(sdkPathString)
        val resFile = sdkPath / "platforms" / sdkVersion / "android.jar"
        val resFileSdk = sdkPath / "sdk" / "platforms" / sdkVersion / "android.jar"

        return when {
            resFile.exists() -> resFile
            resFileSdk.exists() -> resFileSdk
            else -> null
        }
    }

    /**
     * The suffix test ignores case, but substringBefore looks only for lowercase ".class", so
     * "a/B.class" gives "a/B". Each regex must match the whole class name.
     */
    fun isInstrumentableClassFile(path: String): Boolean {
        return if (!path.lowercase().endsWith(".class")) {
            false
        } else {
            val className = path.substringBefore(".class")
            val shouldBeIgnored = injectConfig.ignoreClassesFilterList.any { entry ->
                entry.classRegex.matches(className)
            }
            if (shouldBeIgnored) {
                logger.info("PSLogs: Fully ignoring ${className}")
            }

            !shouldBeIgnored
        }
    }

    /**
     * The command is split on single whitespace characters with no quoting support. The method
     * waits up to 10 seconds and then reads stdout, and any exception yields "UNK".
     */
    private fun execute(workingDir: File, command: String): String {
        return try {
            val parts = command.split("\\s".toRegex())
            val proc = ProcessBuilder(parts)
                .directory(workingDir)
                .redirectOutput(ProcessBuilder.Redirect.PIPE)
                .redirectError(ProcessBuilder.Redirect.PIPE)
                .start()

            proc.waitFor(10, TimeUnit.SECONDS)
            proc.inputStream.bufferedReader().readText()
        } catch (e: Exception) {
            "UNK"
        }
    }
}
