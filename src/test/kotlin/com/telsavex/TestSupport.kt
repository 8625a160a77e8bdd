package com.telsavex

import java.io.File
import java.nio.file.Files

const val STUB_TOKEN = "test-token"

/**
 * deleteOnExit removes a directory only if it is empty, so folders with files stay behind.
 */
fun tempDir(): File = Files.createTempDirectory("ps-test").toFile().also { it.deleteOnExit() }

val javaBin = File(System.getProperty("java.home"), "bin/java").path

/** The PSTool and GitHub stand-in of stubs/, started once on the port that PS_BASE_URL and GITHUB_API_URL name. */
object Stub {
    val data = tempDir()
    val url = "http://127.0.0.1:${System.getProperty("stub.port")}"

    init {
        // The object is initialised on first use, so a single stub serves all tests on the
        // stub.port system property.
        val process = ProcessBuilder(javaBin, "stubs/PSToolStub.java", System.getProperty("stub.port"), data.path, STUB_TOKEN)
            .redirectErrorStream(true).start()
        // The hook stops the stub when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // This blocks until the stub prints its first line, which must report that it is
        // listening.
        val line = process.inputStream.bufferedReader().readLine()
        check(line?.contains("listening") == true) { "stub did not start: $line" }
    }

    /** Seeds a project with a tag that points at a config and filter files (file name to text). */
    fun seed(project: String, tag: String, config: String, filters: Map<String, String> = mapOf()): File {
        val dir = data.resolve("projects/$project")
        dir.resolve("configs").mkdirs()
        dir.resolve("configs/c1.yaml").writeText(config)
        filters.entries.forEachIndexed { i, (name, text) ->
            dir.resolve("filters/f$i").mkdirs()
            dir.resolve("filters/f$i/$name").writeText(text)
        }
        dir.resolve("tags").mkdirs()
        // Each filter gets its own folder fI. For example, two filters give "config=c1" and
        // "filters=f0,f1".
        dir.resolve("tags/$tag.properties").writeText("config=c1\nfilters=${filters.keys.indices.joinToString(",") { "f$it" }}\n")
        return dir
    }
}
