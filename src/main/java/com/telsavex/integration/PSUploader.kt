package com.telsavex.integration

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection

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
