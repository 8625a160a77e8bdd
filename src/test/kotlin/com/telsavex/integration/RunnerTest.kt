/*
 * Runs the command-line tool end to end as a child JVM, with short shell commands as the build.
 * Checks exit codes, the printed status, the kept outputs, and the config and tag stored on the
 * PSTool stub.
 */
package com.telsavex.integration

import com.telsavex.STUB_TOKEN
import com.telsavex.Stub
import com.telsavex.javaBin
import com.telsavex.tempDir
import com.telsavex.transformer.util.config.Configuration
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail

class RunnerTest {
    /** Runs the tool as `java -jar` would, in the project folder; gives its exit code and what it printed. */
    private fun runTool(dir: File, command: String): Pair<Int, String> {
        val log = tempDir().resolve("tool.log")
        // Uses the test classpath, so the tool runs from compiled classes rather than a packaged
        // jar; stderr is merged into the same log file.
        val process = ProcessBuilder(javaBin, "-cp", System.getProperty("java.class.path"), "com.telsavex.integration.cli.MainKt", command)
            .directory(dir).redirectErrorStream(true).redirectOutput(log).start()
        // A 60 second limit keeps a looping tool from hanging the suite, and the log is shown on
        // failure.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            fail("the tool did not stop:\n${log.readText()}")
        }
        return process.exitValue() to log.readText()
    }

    @Test
    fun `passing build keeps the instrumented apks`() {
        val dir = tempDir()
        dir.resolve("app.apk").writeText("apk")
        val (code, output) = runTool(dir, "echo 'PS INSTRUMENTED APK: ${dir.path}/app.apk'; echo 'BUILD SUCCESSFUL in 3s'")
        assertEquals(0, code, output)
        assertTrue(output.contains("Build Status: SUCCESS"))
        // The apk printed by the build is copied under ps-output/success/apks/0 with its name
        // kept.
        assertEquals("apk", dir.resolve("ps-output/success/apks/0/app.apk").readText())
    }

    @Test
    fun `failing class is added to the tagged config and the build runs again until it passes`() {
        val project = Stub.seed(
            "runner", "release",
            "filter:\n  include:\n    - pattern: \"com.x.*\"\nstorage: {}\nignoreClassesList:\n  - \"*com/old/Gone*\"\n",
            mapOf("app.filter" to "com.x.Y||||||\n")
        )
        val dir = tempDir()
        dir.resolve("build/7/com/x").mkdirs()
        dir.resolve("build/7/com/x/Y.class").writeText("class")
        dir.resolve("telsavex.properties").writeText("telsavex.token=$STUB_TOKEN\ntelsavex.config.tag=runner:release\n")
        val tag = project.resolve("tags/release.properties")
        // build.sh passes only when the config the tag currently points at mentions com/x/Y. The
        // tool must therefore fail once, upload an updated config, move the tag and build again.
        dir.resolve("build.sh").writeText(
            """
            cfg=${project.path}/configs/$(sed -n 's/^config=//p' ${tag.path}).yaml
            if grep -q 'com/x/Y' "${'$'}cfg"; then echo "BUILD SUCCESSFUL"
            else echo "origin: ${'$'}PWD/build/7/com/x/Y.class" >&2; echo "BUILD FAILED in 1s" >&2; fi
            """.trimIndent()
        )

        val (code, output) = runTool(dir, "sh build.sh")

        assertEquals(0, code, output)
        // ERROR must be printed before SUCCESS, which proves a failed run came first.
        assertTrue(output.indexOf("Build Status: ERROR") < output.indexOf("Build Status: SUCCESS"), output)
        val moved = tag.readLines()
        // The tag keeps its filter list while its config entry changes to the new upload.
        assertEquals("filters=f0", moved[1])
        val config = project.resolve("configs/${moved[0].removePrefix("config=")}.yaml").readText()
        // The new ignore pattern is put ahead of the existing one.
        assertEquals(listOf("*com/x/Y*", "*com/old/Gone*"), Configuration.fromYaml(config).ignoreClassesList)
        // The run index names each folder: 0 for the failed run kept under integration, 1 for the
        // passing run under success.
        assertTrue(dir.resolve("ps-output/integration/0/Y.class").exists())
        assertTrue(dir.resolve("ps-output/success/1/Y.class").exists())
    }

    @Test
    fun `tool stops where it can't mend the build`() {
        val dir = tempDir()
        // With no telsavex.properties at all, the config can't be updated, and the build's stderr
        // is shown.
        val (code, output) = runTool(dir, "echo 'D8: broken class' >&2; echo 'BUILD FAILED' >&2")
        assertTrue(code != 0 && output.contains("Can't update config!") && output.contains("D8: broken class"), output)

        dir.resolve("telsavex.properties").writeText("telsavex.config.tag=runner:release\n")
        // The tag is set but the token is missing, which is also a failure to update.
        val (noToken, noTokenOutput) = runTool(dir, "echo 'BUILD FAILED' >&2")
        assertTrue(noToken != 0 && noTokenOutput.contains("Can't update config!"), noTokenOutput)

        // Output without a status line ends as an undetected status.
        val (unknown, unknownOutput) = runTool(dir, "echo 'compiling'")
        assertTrue(unknown != 0 && unknownOutput.contains("Build status is not detected!"), unknownOutput)

        Stub.seed("unparsed", "release", "filter: {}\nignoreClassesList:\n  - \"*com/old/Gone*\"\n")
        dir.resolve("telsavex.properties").writeText("telsavex.token=$STUB_TOKEN\ntelsavex.config.tag=unparsed:release\n")
        // Like the lone filter: {} rejected in ConfigTest, this seeded config fails to parse, so
        // the tool can't update it.
        val (unparsed, unparsedOutput) = runTool(dir, "echo \"origin: ${dir.path}/build/7/com/x/Y.class\" >&2; echo 'BUILD FAILED' >&2")
        assertTrue(unparsed != 0 && unparsedOutput.contains("Can't update config!"), unparsedOutput)
    }
}
