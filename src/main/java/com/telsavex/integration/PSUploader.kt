/*
 * Uploads a config file to a remote project over HTTP and then binds it to a tag. postConfig sends
 * the file as a multipart request and writes the id from the JSON answer back onto the Config.
 * setTag needs that id, so it must run after postConfig. It posts a JSON body through makePost,
 * which sends bearer-authorised JSON and reads the response.
 */
package com.telsavex.integration

import com.fasterxml.jackson.databind.ObjectMapper
import com.telsavex.transformer.util.location.PSLocation
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Writes the JSON body first and only then reads the response, so the request is sent before any
 * reply is read. On an IOException it prints the server's error body and rethrows the exception.
 */
fun HttpURLConnection.makePost(token: String? = null, jsonParams: String = ""): String {
    useCaches = false
    doOutput = true
    doInput = true

    requestMethod = "POST"

    if (token != null) {
        setRequestProperty("Authorization", "Bearer $token")
    }
    setRequestProperty("Content-Type", "application/json")

    this.outputStream.use { os ->
        val input = jsonParams.toByteArray(Charsets.UTF_8)
        os.write(input, 0, input.size)
    }

    try {
        return inputStream.bufferedReader(Charsets.UTF_8).use { br ->
            val response = StringBuilder()
            var responseLine: String?
            while (br.readLine().also { responseLine = it } != null) {
                // Lines are trimmed and joined with no separator, so the reply lines "{", "
                // \"id\": 1" and "}" become "{\"id\": 1}".
                response.append(responseLine!!.trim { it <= ' ' })
            }
            response.toString()
        }
    } catch (e: IOException) {
        // Print the server's error body before rethrowing
        println(errorStream.reader(charset = Charsets.UTF_8).readText())
        throw e
    }
}

class PSUploader(private val project: String, private val token: String) {
    /**
     * Both tag posting and config upload use this one URL, which is built from the shared base
     * URL, the base path and the project name.
     */
    private val projectUrl = "${PSLocation.BASE_URL}${PSLocation.BASE_PATH}/projects/$project/configs"
    private val mapper = ObjectMapper()

    fun postConfig(config: Config) {
        val request = HttpPostMultipart(projectUrl, mapOf("Authorization" to "Bearer $token"))
        request.addFilePart("file", File(config.path))
        // An answer without an "id" field raises an IOException, so config.id is set whenever this
        // method returns normally.
        config.id = mapper.readTree(request.finish()).get("id")?.asText()
            ?: throw IOException("Config id not found in the answer")
    }

    fun setTag(tag: String, configId: String, filterIds: List<String>) {
        // For example, the body is {"configId":"c1","filterIds":["f1","f2"]}; the response text is
        // discarded.
        val params = mapper.writeValueAsString(mapOf("configId" to configId, "filterIds" to filterIds))
        (URL("$projectUrl/tag/$tag").openConnection() as HttpURLConnection).makePost(token, params)
    }
}
