/*
 * Checks how Output turns build stdout and stderr into a status, artifact files, failing class
 * paths and ignore patterns. Also checks how class names are cut out of numbered build folders.
 */
package com.telsavex.integration

import com.telsavex.tempDir
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class OutputTest {
    private val logger = Logger.getLogger("test")

    @Test
    fun `passing build gives its status and the instrumented apks that exist`() {
        val apk = tempDir().resolve("app.apk").apply { writeText("apk") }
        val output = Output("> Task :app\nPS INSTRUMENTED APK: ${apk.path}\nPS INSTRUMENTED APK: /nowhere.apk\nBUILD SUCCESSFUL in 1s\n", "", logger)
        output.parse("/work")
        assertEquals(BuildStatus.SUCCESS, output.status)
        // The /nowhere.apk line is dropped because that file does not exist.
        assertEquals(listOf(apk), output.artifacts)
    }

    @Test
    fun `failing build gives the classes named by origin lines`() {
        val dir = tempDir()
        val classFile = dir.resolve("build/intermediates/7/com/x/Y.class").apply { parentFile.mkdirs(); writeText("x") }
        val stderr = "ERROR: D8: origin: ${classFile.path}\norigin: ${dir.path}/build/3/com/x/Z.class\nFAILURE\nBUILD FAILED in 2s\n"
        val output = Output("", stderr, logger)
        output.parse(dir.path)
        assertEquals(BuildStatus.ERROR, output.status)
        assertEquals(listOf(classFile.path, "${dir.path}/build/3/com/x/Z.class"), output.errorItems)
        // Only Y.class exists on disk, so artifacts list it alone while errorItems keep both
        // paths.
        assertEquals(listOf(classFile), output.artifacts)
        assertEquals(listOf("*com/x/Y*", "*com/x/Z*"), output.patterns)
    }

    @Test
    fun `output without a status is unknown`() {
        val output = Output("BUILD FAILED\n", "nothing\n", logger)
        output.parse("/work")
        // BUILD FAILED on stdout alone does not count; the failing case above puts it on stderr.
        assertEquals(BuildStatus.UNK, output.status)
        assertTrue(output.errorItems.isEmpty())
    }

    @Test
    fun `class names come from the path after the numbered folder`() {
        // The path is kept after the numbered folder (12 or 0), and the prefix is removed first.
        // With no numbered folder, only the file name Z remains.
        assertEquals(
            listOf("com/x/Y", "Z", "com/x/W"),
            Output.getClassNames(listOf("/p/build/12/com/x/Y.class", "/p/build/Z.class", "origin: /p/0/com/x/W.class"), "origin: ")
        )
    }
}
