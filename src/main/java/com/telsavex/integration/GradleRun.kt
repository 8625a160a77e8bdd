/*
 * Runs a build command with sh -c in a given folder, reads standard output directly and standard
 * error through a temporary file, then wraps both in an Output that is parsed against the folder
 * path. Status and output come only from a run that completed; before the first one, getStatus
 * gives UNK.
 */
package com.telsavex.integration

import java.io.File
import java.util.logging.Logger

/**
 * Runs the build command through the shell in the working dir and parses what it prints.
 */
class GradleRun(private val command: String, private val workingDir: File, private val logger: Logger) {
    private var output: Output? = null

    fun run() {
        logger.info("Running '$command' in ${workingDir.absolutePath}")
        val stderrFile = File.createTempFile("ps-build", ".err")
        try {
            val process = ProcessBuilder("sh", "-c", command)
                .directory(workingDir)
                .redirectError(stderrFile)
                .start()
            val stdout = process.inputStream.bufferedReader().readText()
            logger.info("Build exited with ${process.waitFor()}")
            output = Output(stdout, stderrFile.readText(), logger).also {
                logger.info(it.toString())
                it.parse(workingDir.absolutePath)
            }
        } finally {
            stderrFile.delete()
        }
    }

    fun getStatus(): BuildStatus = output?.status ?: BuildStatus.UNK

    fun getOutput(): Output? = output
}
