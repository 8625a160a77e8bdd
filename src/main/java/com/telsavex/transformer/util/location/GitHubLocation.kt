/*
 * Reads a text file from a GitHub repository, either through the REST contents endpoint or
 * directly as a git blob. fromString turns a colon-separated owner:repo:path[:ref[:blob]] string
 * into a location, and load then picks the route. With isBlob set, ref is fetched as a blob sha.
 * Otherwise the contents endpoint is queried and its base64 content decoded, falling back to the
 * blob endpoint when that content is empty. Both requests send the token only when one is given.
 */
package com.telsavex.transformer.util.location

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.apache.commons.io.IOUtils

data class GitHubLocation(val owner: String, val repo: String, val path: String, var ref: String, val isBlob: Boolean = false) {

    fun load(token: String?): String {
        // With isBlob set, ref must be a blob sha rather than a branch or tag name.
        if (this.isBlob) return loadBlob(token)
        val url = URL("$API_URL/repos/$owner/$repo/contents/$path?ref=$ref")

        val conn = url.openConnection() as HttpURLConnection
        if (token != null) {
            conn.addRequestProperty(
                "Authorization",
                "token $token"
            )
        }
        conn.connect()
        val bytes = IOUtils.toByteArray(conn.inputStream)
        val mapper = ObjectMapper()
        val tree = mapper.readTree(String(bytes))
        val type = tree.get("type")?.asText()
        // A response without a type field gives null here and also throws.
        if (type != "file") throw IOException("Expected a file but found $type")
        // Large files come without inline content; fetch them as a blob by their sha
        if (tree.get("content").asText().isEmpty()) {
            return loadBlob(token, tree.get("sha").asText())
        }
        // The MIME decoder tolerates line breaks inside the base64 text, which the basic decoder
        // would reject.
        return String(Base64.getMimeDecoder().decode(tree.get("content").asText()))
    }

    /**
     * sha defaults to ref, which is how the isBlob route in load reaches here.
     */
    private fun loadBlob(token: String?, sha: String = ref): String {
        val url = URL("$API_URL/repos/$owner/$repo/git/blobs/$sha")

        val conn = url.openConnection() as HttpURLConnection
        if (token != null) {
            conn.addRequestProperty(
                "Authorization",
                "token $token"
            )
        }
        conn.connect()
        val bytes = IOUtils.toByteArray(conn.inputStream)
        val mapper = ObjectMapper()
        val tree = mapper.readTree(String(bytes))
        return String(Base64.getMimeDecoder().decode(tree.get("content").asText()))
    }

    companion object {
        /**
         * The API host comes from the environment when set, so another host can be targeted
         * without code changes.
         */
        val API_URL = System.getenv("GITHUB_API_URL") ?: "https://api.github.com"
        fun fromString(location: String, defaultRef: String = "main"): GitHubLocation {
            // Parts are split on every colon, so no part can contain one; for example
            // "a:b:dir/f.yml" yields ref "main", and "a:b:f.yml:abc:blob" yields a blob location.
            val coordinates = location.split(":")
            if (coordinates.size < 3) throw  IllegalArgumentException("GitHub location requires a format of the form owner:repo:path[:ref] but found $location")

            return GitHubLocation(coordinates[0], coordinates[1], coordinates[2], if (coordinates.size >= 4) coordinates[3] else defaultRef, coordinates.size >= 5 && coordinates[4] == "blob")

        }
    }
}
