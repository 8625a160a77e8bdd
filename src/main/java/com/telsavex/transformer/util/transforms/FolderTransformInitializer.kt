/*
 * Instruments a whole folder. It initialises the base, reads every class file into memory and runs
 * each analyzer step over all classes in turn. It then writes each file to the same relative path
 * in the output folder, instrumenting the files the base accepts and copying the rest. Storage is
 * in memory, so analysis results last only as long as this object. The location map and the change
 * log are saved under the project root when they are configured.
 */
package com.telsavex.transformer.util.transforms

import com.telsavex.transformer.analysis.platform.StubsAnalyzer
import com.telsavex.transformer.analysis.storage.InMemoryStorage
import com.telsavex.transformer.instrumentation.location.LocationMap
import com.telsavex.transformer.instrumentation.logging.buildlog.Logger
import com.telsavex.transformer.instrumentation.logging.buildlog.LoggerFactory
import com.telsavex.transformer.instrumentation.logging.changelog.ChangeLog
import com.telsavex.transformer.util.analysis.AnalyzerStepFactory
import com.telsavex.transformer.util.config.Configuration
import com.telsavex.transformer.util.div
import java.io.File
import java.net.URL
import java.util.UUID

/**
 * The start that the Android build host creates: it transforms a folder of compiled classes into an output folder.
 */
class FolderTransformInitializer @JvmOverloads constructor(
    config: Configuration,
    override val projectRoot: File,
    private val runtimeClasspath: List<File>,
    private val sdkDirectory: File?,
    private val compileSdk: String,
    applicationToken: String? = null,
    private val logger: Logger = LoggerFactory.createLogger(FolderTransformInitializer::class.java),
    private val buildId: String = UUID.randomUUID().toString()
) : TransformInitializer(
    config,
    InMemoryStorage(),
    listOf(AnalyzerStepFactory.CLASSES, AnalyzerStepFactory.USAGES),
    buildId,
    applicationToken,
    logger
) {
    override fun buildRuntimeClasspath(): MutableList<URL> = runtimeClasspath.map { it.toURI().toURL() }.toMutableList()

    override fun analyzePlatform() {
        // When tryGetStubsJarPath gives null, nothing from the platform is analysed.
        val androidJar = tryGetStubsJarPath(compileSdk, sdkDirectory) ?: return
        logger.quiet("Found ${StubsAnalyzer(androidJar, storage, logger).analyze()} platform classes")
    }

    fun transform(input: File, output: File) {
        doInit()
        val files = input.walkTopDown().filter { it.isFile }.toList()
        val classes = files.filter { it.extension == "class" }.map { it.readBytes() }
        // The outer loop runs over steps and the inner one over classes, so one step sees the
        // whole set before the next begins. Swapping the loops would break that order.
        analyzerSteps.forEach { step -> classes.forEach { step.analyze(it) } }
        postAnalyze()
        files.forEach { file ->
            val path = file.relativeTo(input).invariantSeparatorsPath
            val target = output / path
            target.parentFile.mkdirs()
            if (isInstrumentableClassFile(path)) {
                file.inputStream().use { inputStream ->
                    target.outputStream().use { processClassStream(path, inputStream, it) }
                }
            } else {
                // Files the check rejects are copied unchanged, overwriting any existing target.
                file.copyTo(target, true)
            }
        }
        config.locationMap?.path?.let { LocationMap.save((projectRoot / it).path, buildId) }
        if (config.logger.injects) ChangeLog.save((projectRoot / CHANGE_LOG_FILE).path)
    }

    companion object {
        const val CHANGE_LOG_FILE = "ps-changelog.csv"
    }
}
