/*
 * Runs a build command over and over until it succeeds, adjusting a configuration between
 * attempts. Each loop iteration builds a GradleRun and reads its status. On ERROR, updateError
 * reloads the config, applies the output patterns and copies artifacts, and addFilesToSave records
 * class-name suffixes. On SUCCESS, saveSuccess copies the matching .class files and the artifacts
 * under ps-output/success. The id counter and filesToSave carry state across attempts.
 */
package com.telsavex.integration

import com.telsavex.transformer.util.div
import java.io.File
import java.nio.file.Paths
import java.util.logging.FileHandler
import java.util.logging.Logger
import java.util.logging.SimpleFormatter
import com.telsavex.transformer.util.loadPSProperties

class Runner(
    val command: String,
    val workingDir: File = Paths.get("").toAbsolutePath().toFile(),
    ) {

    /**
     * Holds suffixes such as "Foo.class". They collect across every failed attempt and are matched
     * with endsWith against absolute paths in saveSuccess.
     */
    val filesToSave = mutableSetOf<String>()
    /**
     * Initialized during construction, which calls createLogDir, so ps-output exists as soon as a
     * Runner is built.
     */
    val logger = getLogger(javaClass.name)
    /**
     * Zero-based attempt index that names the per-attempt subdirectories.
     */
    var id: Int = 0

    /**
     * Each call adds another FileHandler to the logger with this name, writing to
     * ps-output/integration/running.log.
     */
    fun getLogger(name: String): Logger {
        val logger = Logger.getLogger(name)
        val file = createLogDir()/"integration"/"running.log"
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile()
        }
        val fh = FileHandler(file.absolutePath)
        fh.formatter = SimpleFormatter()
        logger.addHandler(fh)
        return logger
    }

    /**
     * mkdir creates only one level, so workingDir itself must already exist.
     */
    private fun createLogDir() : File {
        val psLogDir = workingDir/"ps-output"
        if (!psLogDir.exists()) {
            psLogDir.mkdir()
        }
        return psLogDir
    }

    /**
     * The existing target is deleted because Kotlin's copyTo without overwrite throws when the
     * destination exists.
     */
    private fun getArtifactFile(name: String, subdir: String = "") : File {
        val logDir = createLogDir()
        val file = logDir/subdir/name
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }
        if (file.exists()) {
            file.delete()
        }
        return file
    }


    fun run() {
        val psOutput = workingDir/"ps-output"
        if (psOutput.exists()) {
            // Walking bottom-up empties directories before they are deleted. Entries named
            // running.log are skipped, so their parent directories stay non-empty and their delete
            // calls quietly fail.
            psOutput.walkBottomUp().filter { !it.name.startsWith("running.log") }.forEach { it.delete() }
        }

        // Exits only by returning on SUCCESS or by throwing.
        while (true) {
            val run = GradleRun(command, workingDir, logger)
            run.run()
            val status = run.getStatus()
            println(
                """
                ################################################################################
                Build Status: $status
                ################################################################################
            """.trimIndent()
            )

            when (status) {
                BuildStatus.SUCCESS -> {
                    logger.info("Build is finished successfully")
                    saveSuccess(run)
                    return
                }

                BuildStatus.ERROR -> {
                    // A false result means no config change was possible, so retrying would repeat
                    // the same build.
                    if (!updateError(run)) {
                        println("STDERR")
                        println(run.getOutput()?.stderr)
                        logger.info("Can't update config!")
                        throw Exception("Can't update config!")
                    } else {
                        addFilesToSave(run)
                    }
                }

                BuildStatus.UNK -> {
                    logger.info("Build status is not detected!")
                    throw Exception("Build status is not detected!")
                }
            }

            // Reached only after a handled ERROR. For example, the third attempt uses id 2.
            id++
        }
    }

    /**
     * Silently does nothing when there is no output or no error items.
     */
    fun addFilesToSave(run: GradleRun) {
        run.getOutput()?.errorItems
            ?.let { Output.getClassNames(it, workingDir.absolutePath) }
            ?.let { it
                .forEach {
                    filesToSave.add("$it.class")
                }
            }
    }

    /**
     * The whole workingDir is searched. Artifacts go to success/apks/<index>, so two artifacts
     * with the same name do not collide.
     */
    fun saveSuccess(run: GradleRun) {
        workingDir.walkBottomUp().filter {
            it.extension == "class"
        }.forEach {
            filesToSave.find { fts ->
                it.absolutePath.endsWith(fts)
            }?.let { _ ->
                it.copyTo(getArtifactFile(it.name, "success/$id"))
            }
        }
        run.getOutput()?.artifacts?.forEachIndexed { idx, file ->
            file.copyTo(getArtifactFile(file.name, "success/apks/$idx"))
        }
    }

    /**
     * Returns false if the config can't be loaded, the output is missing, either list is empty, or
     * updateConfig fails. Artifacts are copied only after a successful update; for example, with
     * id 2 they go to ps-output/integration/2/<name>.
     */
    fun updateError(run: GradleRun): Boolean {
        val config = RawConfig.fromPSTool(loadPSProperties(workingDir) {
            logger.info(it)
        }, logger)
        if (config == null) {
            logger.warning("Can't get config")
            return false
        }
        if (run.getOutput() == null) {
            logger.warning("Output is empty")
            return false
        }
        if (run.getOutput()!!.errorItems.isEmpty()) {
            logger.warning("Error items not found")
            return false
        }
        if (run.getOutput()!!.patterns.isEmpty()) {
            logger.warning("Pattern to update not found")
            return false
        }
        run.getOutput()!!.errorItems.forEach { logger.info("Failure in $it") }

        if (!config.updateConfig(run.getOutput()!!.patterns)) return false

        /// Copy artifacts
        run.getOutput()!!.artifacts.forEach {
            val dest = getArtifactFile(it.name, "integration/$id")
            it.copyTo(dest)
        }



        return true
    }
}
