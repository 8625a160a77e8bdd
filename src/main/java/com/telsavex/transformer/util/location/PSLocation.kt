/*
 * Fetches encrypted filter and configuration documents from a project service with a bearer token
 * and decrypts them with AES in CFB mode. A location is built from "project:tag" through fromTag
 * or from "project:id" through fromId. With a tag, the tag's meta endpoint is queried first to
 * resolve an id, which is stored in the mutable id field before the document is loaded by id.
 * getRequest performs each JSON GET, and decryptAES turns the response's "bytes" field into text.
 * Resolving a config id also records the ids of the tag's filters in filterIds.
 */
package com.telsavex.transformer.util.location

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.telsavex.transformer.util.BuildException
import com.telsavex.transformer.util.config.Configuration
import com.telsavex.transformer.util.unHash
import java.net.HttpURLConnection
import java.net.URL
import java.security.Key
import java.security.Security
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.apache.commons.io.IOUtils
import org.bouncycastle.jce.provider.BouncyCastleProvider

class PSLocation(val project: String, val tag: String?, private var id: String?, private val fileName: String?) {

    /**
     * Filled only by getConfigIdFromTag; it stays empty for id-based locations and until
     * loadConfig or loadConfigRaw runs.
     */
    var filterIds: List<String> = listOf()
    companion object {
        val BASE_URL = System.getenv("PS_BASE_URL") ?: "https://prod.example"
        const val BASE_PATH = "/api/v1"

        fun fromTag(location: String, fileName: String? = null): PSLocation {
            // Parts are trimmed, so "proj : v1" gives project "proj" and tag "v1"; any parts
            // beyond the second are ignored.
            val coordinates = location.split(":").map { it.trim() }
            return PSLocation(coordinates[0], coordinates[1], null, fileName)
        }

        fun fromId(location: String): PSLocation {
            val coordinates = location.split(":").map { it.trim() }
            return PSLocation(coordinates[0], null, coordinates[1], null)
        }

        // An error status makes inputStream throw an IOException, so callers only ever see a
        // parsed body.
        private fun getRequest(url: URL, token: String): JsonNode? {
            val conn = url.openConnection() as HttpURLConnection
            conn.addRequestProperty(
                "Authorization",
                "Bearer $token"
            )
            conn.connect()
            val bytes = IOUtils.toByteArray(conn.inputStream)
            val mapper = ObjectMapper()
            return mapper.readTree(String(bytes))
        }

        // Both values go through unHash here and are base64-decoded again on every decryptAES
        // call.
        private val PS_CONFIG_AES_KEY = unHash("BYiaXwrusTw4Q/di90bU+Ag5j+gsQdoaPvUrKqqwcep=")
        private val PS_CONFIG_AES_IV = unHash("M/ZJPtEg9ZX20XV6uvu/qg==")

        // Runs once when the companion is initialised; adding an already installed provider has no
        // effect.
        init {
            Security.addProvider(BouncyCastleProvider())
        }

        private fun decryptAES(encryptedData: ByteArray): ByteArray {
            val decoder = Base64.getDecoder()
            val decodedKey = decoder.decode(PS_CONFIG_AES_KEY)
            val decodedIv = decoder.decode(PS_CONFIG_AES_IV)
            // Initialize the AES Cipher object in CFB/NoPadding mode
            val cipher = Cipher.getInstance("AES/CFB/NoPadding")
            val secretKey: Key = SecretKeySpec(decodedKey, "AES")
            val ivSpec = IvParameterSpec(decodedIv)
            // Initialize the cipher for decryption
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
            // Decrypt the data
            return cipher.doFinal(encryptedData)
        }
    }

    fun loadFilter(token: String): String {
        // An explicit id takes precedence, so fileName and tag are not consulted.
        if (id != null) return loadFilterId(token)

        // The tag route needs fileName to choose among the tag's filters.
        if (fileName == null) throw BuildException("Filename is not specified")

        if (tag != null) {
            // The resolved id is stored, so later calls on this instance go straight to
            // loadFilterId.
            id = getFilterIdFromTag(token)
            return loadFilterId(token)
        }

        // Reached only when fileName is set but neither id nor tag is.
        throw BuildException("Unable to load PSTool filter")
    }

    fun loadConfigRaw(token: String): String? {
        // A tag always re-resolves the id, overwriting any id set earlier, including a filter id
        // stored by loadFilter.
        if (tag != null) id = getConfigIdFromTag(token)

        if (id != null) return loadConfigId(token)
        // Returns null only when there is neither a tag nor an id.
        return null

    }

    fun loadConfig(token: String): Configuration? {
        val configRaw = loadConfigRaw(token)
        // A missing config stays null; otherwise the text is parsed as YAML.
        return configRaw?.let {
        Configuration.fromYaml(it)
        }
    }

    private fun getConfigIdFromTag(token: String): String {
        val url = URL("$BASE_URL$BASE_PATH/projects/$project/configs/tag/$tag/meta")

        // A missing config or id node anywhere in the chain ends in BuildException.
        return (getRequest(url, token)?.get("config")?.get("id")?.asText()
            ?: throw BuildException("ConfigId not found"))
            .let {
                // Filter entries without an id are dropped by mapNotNull; with no filters node,
                // the list becomes empty.
                filterIds = getRequest(url, token)?.get("filters")?.mapNotNull { it?.get("id")?.asText() }
                    ?: listOf()
                it.trim()
            }
    }

    private fun getFilterIdFromTag(token: String): String {
        val url = URL("$BASE_URL$BASE_PATH/projects/$project/configs/tag/$tag/meta")
        // Takes the first filter whose fileName matches exactly; any later duplicates are ignored.
        val filterId = getRequest(url, token)?.get("filters")?.firstOrNull { it?.get("fileName")?.asText() == fileName }
            ?: throw BuildException("Filter with filename $fileName not found")
        return filterId.get("id").asText()
    }

    private fun loadFilterId(token: String): String {
        val url = URL("$BASE_URL$BASE_PATH/projects/$project/configs/filter?filterId=$id")
        val bytes = getRequest(url, token)?.get("bytes")
            ?: throw BuildException("Bytes not found")
        // The "bytes" node holds base64 text that binaryValue decodes, and the decrypted bytes are
        // read with the platform default charset.
        return String(decryptAES(bytes.binaryValue()))
    }

    private fun loadConfigId(token: String): String {
        val url = URL("$BASE_URL$BASE_PATH/projects/$project/configs/$id")
        val bytes = getRequest(url, token)?.get("bytes")
            ?: throw BuildException("Bytes not found")
        // Uses the same decoding and decryption as loadFilterId, but against the config endpoint
        // for this id.
        return String(decryptAES(bytes.binaryValue()))
    }
}
