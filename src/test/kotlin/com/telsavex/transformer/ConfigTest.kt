/*
 * Checks reading a Configuration from YAML with its defaults, and reading and trimming keys from
 * telsavex.properties. Also checks parsing GitHub and PSTool locations from colon-separated
 * coordinates.
 */
package com.telsavex.transformer

import com.telsavex.tempDir
import com.telsavex.transformer.util.config.Configuration
import com.telsavex.transformer.util.getConfigGitHubLocation
import com.telsavex.transformer.util.getConfigGitHubToken
import com.telsavex.transformer.util.getConfigPSTagLocation
import com.telsavex.transformer.util.getConfigPSToken
import com.telsavex.transformer.util.loadPSProperties
import com.telsavex.transformer.util.location.GitHubLocation
import com.telsavex.transformer.util.location.PSLocation
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ConfigTest {
    @Test
    fun `configuration is read from yaml with its defaults`() {
        val config = Configuration.fromYaml(
            """
            filter:
              zeroShot: true
              include:
                - pattern: "com.x.*"
                  extends: [ "android.app.Activity" ]
                - filename: app.filter
            storage:
              savingEnabled: true
            ignoreClassesList:
              - "*com/x/Y*"
            """.trimIndent()
        )
        assertTrue(config.filter.zeroShot)
        // extends is read as a list of class names, and the order of the include items is kept.
        assertEquals(listOf("android.app.Activity"), config.filter.include[0].extends)
        assertEquals("app.filter", config.filter.include[1].filename)
        assertTrue(config.storage.savingEnabled)
        assertEquals(listOf("*com/x/Y*"), config.ignoreClassesList)
        // Neither instrument nor logger appears in the YAML, so these are defaults: Java
        // instrumentation on, visit logging off.
        assertTrue(config.instrument.java && !config.logger.visits)
        assertNull(config.locationMap)

        // A config holding only an empty filter is rejected.
        assertFails { Configuration.fromYaml("filter: {}\n") }
    }

    @Test
    fun `properties are read from telsavex properties`() {
        val dir = tempDir()
        val logs = mutableListOf<String>()
        assertNull(loadPSProperties(dir) { logs.add(it) })
        // A missing file gives null and one log line naming the file.
        assertTrue(logs.single().contains("telsavex.properties"))

        dir.resolve("telsavex.properties").writeText(
            "telsavex.token = secret\ntelsavex.config.tag=demo:release\ntelsavex.github.config=acme:cfg:telsavex.yaml:dev\n"
        )
        val properties = loadPSProperties(dir) { logs.add(it) }
        // Spaces around = and around the value are dropped.
        assertEquals("secret", getConfigPSToken(properties) {})
        assertEquals("demo:release", getConfigPSTagLocation(properties) {})
        assertEquals("acme:cfg:telsavex.yaml:dev", getConfigGitHubLocation(properties) {})
        // An absent key gives null and is reported to the callback.
        assertNull(getConfigGitHubToken(properties) { logs.add(it) })
        assertNull(getConfigPSToken(null) {})
    }

    @Test
    fun `locations are parsed from their coordinates`() {
        assertEquals(GitHubLocation("acme", "cfg", "a/f.txt", "dev"), GitHubLocation.fromString("acme:cfg:a/f.txt:dev"))
        // With three parts the ref falls back to main; a second argument overrides it.
        assertEquals("main", GitHubLocation.fromString("acme:cfg:f.txt").ref)
        assertEquals("v2", GitHubLocation.fromString("acme:cfg:f.txt", "v2").ref)
        // The five-part form ending in blob is marked as a blob.
        assertTrue(GitHubLocation.fromString("acme:cfg:f.txt:0a1b:blob").isBlob)
        // Two parts are too few and throw.
        assertFailsWith<IllegalArgumentException> { GitHubLocation.fromString("acme:cfg") }

        // Spaces around the project and the tag are trimmed.
        val tag = PSLocation.fromTag(" demo : release ", "app.filter")
        assertEquals("demo" to "release", tag.project to tag.tag)
        val id = PSLocation.fromId("demo:42")
        // A file id carries the project but no tag.
        assertEquals("demo" to null, id.project to id.tag)
    }
}
