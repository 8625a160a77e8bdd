/*
 * Takes a raw YAML config loaded from a location, inserts class patterns under its
 * ignoreClassesList key, checks that the edited text still parses, and uploads it. fromPSTool
 * reads the token and tag location from properties and loads the raw text. updateConfig edits the
 * lines, stores the result in updatedConfig and calls push. push writes that text to a fresh temp
 * file, uploads it through PSUploader and tags it with filterIds, so it depends on updateConfig
 * having run first.
 */
package com.telsavex.integration

import com.telsavex.transformer.util.config.Configuration
import com.telsavex.transformer.util.location.PSLocation
import com.telsavex.transformer.util.div
import com.telsavex.transformer.util.getConfigPSTagLocation
import com.telsavex.transformer.util.getConfigPSToken
import java.io.File
import java.util.Properties
import java.util.UUID
import java.util.logging.Logger

class RawConfig(
    val config: String,
    val location: PSLocation,
    val token: String,
    val logger: Logger,
    val filterIds: List<String> = listOf()
) {
    /**
     * Stays null until updateConfig builds the edited text; push throws while it is null.
     */
    var updatedConfig: String? = null

    /**
     * Returns false only when the edited text fails to parse. A parse failure of the original is
     * just logged, and any exception from push propagates to the caller.
     */
    fun updateConfig(patterns: List<String>): Boolean {
        runCatching { Configuration.fromYaml(config) }.onFailure {
            logger.warning("Can't parse original config")
        }
        val configLines = config.lines().toMutableList()
        // Lines are trimmed before the comparison, so an indented key also matches, but only the
        // first match is used.
        var configIgnoreStartLine = configLines.indexOfFirst { it.trim() == IGNORE_LIST_CONST }

        // Reuse the indent of the first existing list item, or append a new list at the end
        val startIndent = if (configIgnoreStartLine >= 0) {
            // If the next line is "    - \"Foo\"", the match is "    - " and new items become "
            // - \"Bar\"". A missing next line, or one without a dash, falls back to the default
            // indent.
            configLines.getOrNull(configIgnoreStartLine + 1)?.let { Regex("^\\s*- *").find(it)?.value } ?: DEFAULT_START_INDENT
        } else {
            configLines.add(IGNORE_LIST_CONST)
            configIgnoreStartLine = configLines.lastIndex
            logger.info("Can't add item to config: ignoreClassesList: not found")
            DEFAULT_START_INDENT
        }

        // Patterns go directly under the key, ahead of any existing items, in the given order and
        // wrapped in double quotes.
        configLines.addAll(configIgnoreStartLine + 1, patterns.map { "$startIndent\"$it\"" })

        updatedConfig = configLines.joinToString("\n")
        runCatching {
            logger.info("Parsing android config")
            Configuration.fromYaml(updatedConfig!!)
        }.onFailure {
            logger.warning("Can't parse transformed config")
            return false
        }

        logger.info("Pushing filter")
        push()
        return true
    }

    /**
     * Each call yields a new random subdirectory name under the system temp directory, so separate
     * pushes write separate files.
     */
    fun tempDirectory(): File = File(System.getProperty("java.io.tmpdir"))/UUID.randomUUID().toString()

    fun push() {
        updatedConfig ?: throw Exception("Nothing to update")
        if (filterIds.isEmpty()) {
            logger.warning("filterIDs are empty")
        }
        val uploader = PSUploader(location.project, token)
        val tempDir = tempDirectory()
        if (!tempDir.exists()) tempDir.mkdirs()
        val configFile = tempDir/"config.yaml"
        if (configFile.exists()) configFile.delete()
        configFile.writeText(updatedConfig!!)
        val config = Config(configFile.absolutePath)
        uploader.postConfig(config)
        // config.id is non-null here because postConfig throws when no id comes back; location.tag
        // must be set.
        uploader.setTag(location.tag!!, config.id!!, filterIds)

        logger.info("Config is updated successfully")
    }

    companion object {
        const val IGNORE_LIST_CONST = "ignoreClassesList:"
        const val DEFAULT_START_INDENT = "  - "

        /**
         * Returns null when the token is missing or blank, when no tag location is given or it
         * can't be turned into a location, or when loading the raw config yields null.
         */
        fun fromPSTool(properties: Properties?, logger: Logger): RawConfig? {
            val token = getConfigPSToken(properties) { log -> logger.info(log) }
            if (token == null || token.trim().isEmpty()) {
                logger.warning("PSTool token is not specified or empty")
                return null
            }
            val locationTagStr = getConfigPSTagLocation(properties) { log -> logger.info(log) }
            val psLocation = locationTagStr?.let { PSLocation.fromTag(it) } ?: return null
            val rawConfig = psLocation.loadConfigRaw(token)
            logger.info("PSTool config tag found. Loading from ${locationTagStr}...")

            return rawConfig?.let { RawConfig(it, psLocation, token, logger, psLocation.filterIds) }
        }
    }
}
