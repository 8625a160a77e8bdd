/*
 * Shared helpers for reading telsavex.properties from a folder and picking trimmed keys from it,
 * rotating the letters of Base64 text, raising build failures and keeping a process-wide registry
 * of services by class. A missing file or key is reported through the log callback and gives null
 * instead of failing.
 */
package com.telsavex.transformer.util

import java.io.File
import java.util.Properties

const val PS_PROPERTIES_FILE = "telsavex.properties"

/**
 * Lets paths be joined as dir / name, for example projectRoot / "ps-changelog.csv".
 */
operator fun File.div(name: String): File = File(this, name)

fun loadPSProperties(dir: File, log: (String) -> Unit): Properties? {
    val file = dir / PS_PROPERTIES_FILE
    if (!file.exists()) {
        log("${file.absolutePath} not found")
        return null
    }
    // Read through a UTF-8 reader, so non-ASCII values survive, unlike the ISO-8859-1 default of
    // Properties.load(InputStream).
    return Properties().apply { file.reader(Charsets.UTF_8).use { load(it) } }
}

fun getConfigPSToken(properties: Properties?, log: (String) -> Unit) = getProperty(properties, "telsavex.token", log)

fun getConfigPSTagLocation(properties: Properties?, log: (String) -> Unit) = getProperty(properties, "telsavex.config.tag", log)

fun getConfigGitHubLocation(properties: Properties?, log: (String) -> Unit) = getProperty(properties, "telsavex.github.config", log)

fun getConfigGitHubToken(properties: Properties?, log: (String) -> Unit) = getProperty(properties, "telsavex.github.token", log)

private fun getProperty(properties: Properties?, key: String, log: (String) -> Unit): String? {
    // A key holding only blanks yields an empty string, not null, so it is not reported as
    // missing.
    val value = properties?.getProperty(key)?.trim()
    if (value == null) log("$key is not specified")
    return value
}

// Undoes the ROT13 obfuscation of the letters of a Base64 text
fun unHash(hashed: String): String = hashed.map {
    when (it) {
        in 'a'..'z' -> 'a' + (it - 'a' + 13) % 26
        in 'A'..'Z' -> 'A' + (it - 'A' + 13) % 26
        else -> it
    }
}.joinToString("")

class BuildException(message: String) : Exception(message)

object ServiceLocator {
    private val services = mutableMapOf<Class<*>, Any>()

    fun <T : Any> register(type: Class<T>, service: T) {
        services[type] = service
    }

    fun <T> get(type: Class<T>): T =
        type.cast(services[type] ?: throw NoSuchElementException("${type.name} is not registered"))
}
