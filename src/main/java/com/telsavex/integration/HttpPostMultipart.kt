/*
 * Builds and sends a multipart/form-data POST over one HttpURLConnection. The constructor sets up
 * the connection and opens its request body stream, so the request starts as soon as the object
 * exists. addFormField and addFilePart then append parts in the order they are called, and each
 * part opens with the shared boundary line. finish must come last: it writes the closing boundary,
 * reads the status, and either returns the body as UTF-8 text or throws.
 */
package com.telsavex.integration

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

class HttpPostMultipart(
    requestURL: String?,
    headers: Map<String, String>?,
) {

    /**
     * The boundary is fixed once per instance, and the Content-Type header, every part delimiter
     * and the closing marker must all use this same value.
     */
    private val boundary: String = "*****" + System.currentTimeMillis() + "*****"
    val httpConn: HttpURLConnection = URL(requestURL).openConnection() as HttpURLConnection
    private val outputStream: DataOutputStream

    init {
        httpConn.useCaches = false
        httpConn.doOutput = true
        httpConn.doInput = true
        httpConn.requestMethod = "POST"
        httpConn.setRequestProperty("Connection", "Keep-Alive")
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Caller headers are set after the defaults, so a caller-supplied Content-Type or
        // Connection replaces them. A null or empty map adds nothing.
        if (headers?.isNotEmpty() == true) {
            for (key in headers.keys) {
                val value = headers[key]
                httpConn.setRequestProperty(key, value)
            }
        }
        // Getting the output stream connects, so request properties can no longer be changed once
        // construction finishes.
        outputStream = DataOutputStream(httpConn.outputStream)
    }

    fun addFormField(name: String, value: String) {
        outputStream.writeBytes("--$boundary$LINE")
        outputStream.writeBytes("Content-Disposition: form-data; name=\"$name\"$LINE")
        // Charsets.UTF_8 prints as "UTF-8" inside this header.
        outputStream.writeBytes("Content-Type: text/plain; charset=${Charsets.UTF_8}$LINE")
        outputStream.writeBytes(LINE)
        outputStream.writeBytes("$value$LINE")
        outputStream.flush()
    }

    @Throws(IOException::class)
    fun addFilePart(fieldName: String, uploadFile: File) {
        val fileName = uploadFile.name
        outputStream.writeBytes("--$boundary$LINE")
        outputStream.writeBytes("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"$LINE")
        outputStream.writeBytes("Content-Type: file/yaml$LINE")
        outputStream.writeBytes("Content-Transfer-Encoding: binary$LINE")
        outputStream.writeBytes(LINE)
        // File bytes are copied in chunks of 4096 bytes, and use closes the file even when a read
        // or write throws.
        val inputStream = FileInputStream(uploadFile)
        inputStream.use {
            val buffer = ByteArray(4096)
            var bytesRead = -1
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }
        }
        // This CRLF ends the part's content before the next boundary line.
        outputStream.writeBytes(LINE)
        outputStream.flush()
    }

    @Throws(IOException::class)
    fun finish(): String {
        var response = ""
        // The boundary followed by "--" closes the body, and responseCode then sends the request
        // and waits for the reply.
        outputStream.writeBytes("--$boundary--$LINE")
        outputStream.flush()
        val status = httpConn.responseCode
        // Only 200 counts as success. Any other status, including other 2xx codes, prints the
        // error body and throws.
        if (status == HttpURLConnection.HTTP_OK) {
            val result = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var length: Int
            while (httpConn.inputStream.read(buffer).also { length = it } != -1) {
                result.write(buffer, 0, length)
            }
            response = result.toString(Charsets.UTF_8)
            httpConn.disconnect()
        } else {
            println(readErrorMessage())
            throw IOException("Server returned non-OK status: $status")
        }
        return response
    }

    private fun readErrorMessage(): String {
        // errorStream can be null when the server sent no error body, which gives an empty
        // message.
        val errorStream: InputStream = httpConn.errorStream ?: return ""
        return errorStream.readTextAndClose()
    }

    // Reads the whole stream as text and closes it
    private fun InputStream.readTextAndClose(charset: Charset = Charsets.UTF_8): String {
        return this.bufferedReader(charset).use { it.readText() }
    }

    companion object {
        private const val LINE = "\r\n"
    }
}
