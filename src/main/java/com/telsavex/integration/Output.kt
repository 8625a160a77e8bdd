/*
 * Turns captured build output into a status, a list of files and a set of wildcard patterns. parse
 * is the entry point. It scans stdout for a success marker and collects instrumented APK paths.
 * Otherwise it scans stderr for a failure marker and derives error items from lines that name
 * compiled class paths. Those items become existing files, then class names (by defining the class
 * from the file's bytes, or else by cutting the path), and finally "*name*" patterns. The status
 * and the three lists are mutable state that parse fills in.
 */
package com.telsavex.integration

import java.io.File
import java.util.logging.Logger

class Output(val stdout: String, val stderr: String, private val logger: Logger) {

    var status = BuildStatus.UNK
    var errorItems: List<String> = listOf()
    var artifacts: List<File> = listOf()
    var patterns: List<String> = listOf()

    override fun toString(): String {
        return """
            ################### STDOUT ###################
            $stdout
            ##############################################
            

            ################### STDERR ###################
            $stderr
            ##############################################
        """.trimIndent()
    }

    fun parse(prefix: String) {
        val apks = mutableListOf<File>()

        // Every stdout line is scanned even after the marker is found, so APK paths that appear
        // after it are still collected. APK paths that don't exist on disk are dropped.
        stdout.lines().forEach { line ->
            if (line.contains("PS BUILD SUCCESSFUL") || line.contains("BUILD SUCCESSFUL")){
                logger.info("Found success (${line})")
                status = BuildStatus.SUCCESS
            }
            if (line.contains("PS INSTRUMENTED APK:")) {
                val apk = File(line.split("PS INSTRUMENTED APK:").last().trim())
                if (apk.exists()) {
                    apks.add(apk)
                }
            }
        }
        if (status == BuildStatus.SUCCESS) {
            artifacts = apks
            return
        }
        stderr.lines().forEach { line ->
            if (line.contains("PS BUILD FAILED") || line.contains("BUILD FAILED") ){
                logger.info("Found error (${line})")
                status = BuildStatus.ERROR
                parseOnFailure(prefix)
                // This return is non-local from the inline forEach and leaves parse entirely, so
                // the UNK reset below runs only when no failure line was found.
                return
            }
        }
        status = BuildStatus.UNK
        logger.info("Not found")
    }

    private fun parseOnFailure(prefix: String) {
        // stderr is searched first, and stdout is used only when stderr yields no item.
        errorItems = findClasses(stderr.lines(), prefix)
        if (errorItems.isEmpty()){
            errorItems = findClasses(stdout.lines(), prefix)
        }
        artifacts = errorItems.mapNotNull { item ->
            val file = File(item)
            if (file.exists()) {
                file
            } else {
                logger.warning("File ${file.absolutePath} not exist")
                null
            }
        }

        // Class names come from all error items, including those whose files were not found.
        patterns = toPatterns(getClassNames(errorItems, prefix))

    }

    companion object {
        /**
         * The unescaped dot matches any character before "class". The matched text, for example
         * "origin: /out/7/a/B.class", begins with PREFIX.
         */
        val regex = "origin: (/[/A-Za-z_\\-\\s0-9\\.]+).class".toRegex()
        const val PREFIX = "origin: "
        const val POSTFIX = ".class"

        /**
         * For example, "com/x/Y" becomes "*com/x/Y*", and equal names yield a single pattern.
         */
        fun toPatterns(lines: List<String>): List<String> {
            return lines.map {
                "*$it*"
            }.distinct()
        }

        fun getClassNames(lines: List<String>, prefix: String): List<String> {
            return lines.mapNotNull { line ->
                // try load class from file
                var name = kotlin.runCatching {
                    val file = File(line)
                    val clazz =
                        CustomClassLoader().defineClassFromBytes(file.nameWithoutExtension, file.readBytes())
                    clazz.canonicalName
                }.getOrNull()
                if (name != null) {
                    return@mapNotNull name
                }
                // try to parse path
                val path = line.let {
                    when {
                        it.startsWith(prefix) -> it.substring(prefix.length)
                        else -> it
                    }
                }

                val classNameParts = path.split("/")
                // search index of the first all-digit part; the class path follows it
                val numberedDirIndex = classNameParts.indexOfFirst { it.isNotEmpty() && it.all { char -> char.isDigit() } }
                // Only an index of 1 or more counts, and -1 or 0 falls back to the last segment.
                // Example: with prefix "origin: ", the line "origin: /b/42/com/x/Y.class" splits
                // into "", "b", "42", "com", "x", "Y.class". The index is 2, which gives
                // "com/x/Y.class", and cutting the suffix then gives "com/x/Y".
                var className = when (numberedDirIndex) {
                    in 1..Int.MAX_VALUE -> {
                        classNameParts.subList(numberedDirIndex + 1, classNameParts.lastIndex + 1)
                            .joinToString("/")
                    }

                    else -> {
                        classNameParts.last()
                    }
                }

                if (className.endsWith(POSTFIX)){
                    className = className.substring(0,className.length - POSTFIX.length)
                }



                return@mapNotNull className
            }
        }

        class CustomClassLoader : ClassLoader() {
            fun defineClassFromBytes(name: String, bytes: ByteArray): Class<*> {
                return defineClass(name, bytes, 0, bytes.size)
            }
        }

        fun findClasses(lines: List<String>, prefix: String): List<String> {
            // For each line the origin regex is tried before the prefix regex, and the first hit
            // wins. Lines matching neither are dropped and duplicates are removed.
            return lines.mapNotNull { findClass(it) ?: findClass(it, prefix) }.distinct()
        }

        private fun findClass(string: String): String? {
            val result = regex.find(string)
            // The whole match, including ".class", is kept, and only the leading "origin: " text
            // is cut.
            return result?.value?.substring(PREFIX.length)
        }


        private fun findClass(string: String, prefix: String): String? {
            // The prefix is escaped so its characters match literally. The returned value keeps
            // the prefix, which getClassNames strips later.
            val regex = "${Regex.escape(prefix)}(/[/A-Za-z_\\-\\s0-9\\.]+).class".toRegex()
            val result = regex.find(string)
            return result?.value
        }

    }

}
