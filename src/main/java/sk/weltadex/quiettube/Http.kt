/*
 * Performs blocking HTTPS requests through HttpURLConnection and returns the status and body text.
 * get, postJson and form build on request; get and postJson throw through checked on any non-2xx
 * status, while form also accepts a 400 body and parses it as JSON. request refuses non-HTTPS
 * URLs, does not follow redirects, checks thread interruption before connecting and between reads,
 * and caps the body at 10,000,000 bytes.
 */
package sk.weltadex.quiettube

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object Http {
    fun get(url: String, headers: Map<String, String> = emptyMap()): String =
        checked(request(url, "GET", null, headers)).body

    fun postJson(url: String, body: JSONObject, headers: Map<String, String> = emptyMap()): JSONObject =
        JSONObject(checked(request(url, "POST", body.toString(), mapOf("Content-Type" to "application/json") + headers)).body)

    fun form(url: String, values: Map<String, String>): JSONObject {
        val body = values.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
        val result = request(url, "POST", body, mapOf("Content-Type" to "application/x-www-form-urlencoded"))
        // A 400 status passes through and its body is returned as parsed JSON rather than thrown;
        // other non-2xx codes throw in checked.
        if (result.code !in 200..299 && result.code != 400) checked(result)
        return JSONObject(result.body)
    }

    private fun checked(result: HttpResult): HttpResult {
        if (result.code !in 200..299) throw IOException("Služba teraz neodpovedá (HTTP ${result.code}).")
        return result
    }

    fun request(url: String, method: String, body: String?, headers: Map<String, String> = emptyMap()): HttpResult {
        if (Thread.currentThread().isInterrupted) throw IOException("Požiadavka bola zrušená.")
        val parsedUrl = URL(url)
        require(parsedUrl.protocol == "https") { "Vyžaduje sa zabezpečené pripojenie HTTPS." }
        val connection = parsedUrl.openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 25_000
        connection.instanceFollowRedirects = false
        connection.requestMethod = method
        connection.setRequestProperty("User-Agent", "Mozilla/5.0")
        connection.setRequestProperty("Accept-Language", "sk-SK,sk;q=0.9,en;q=0.5")
        // Applied after the defaults, so caller headers with the same name replace them.
        for ((key, value) in headers) connection.setRequestProperty(key, value)
        try {
            if (body != null) {
                connection.doOutput = true
                val bytes = body.toByteArray()
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val code = connection.responseCode
            // Non-2xx bodies come from errorStream, which may be null; the null case yields an
            // empty body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val result = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    if (Thread.currentThread().isInterrupted) throw IOException("Požiadavka bola zrušená.")
                    val length = input.read(buffer)
                    if (length < 0) break
                    // Checked before writing, so a body that would exceed 10,000,000 bytes fails
                    // without growing the buffer further.
                    if (output.size() + length > 10_000_000) throw IOException("Odpoveď YouTube je príliš veľká.")
                    output.write(buffer, 0, length)
                }
                output.toString("UTF-8")
            }.orEmpty()
            return HttpResult(code, result)
        } finally {
            connection.disconnect()
        }
    }

    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
