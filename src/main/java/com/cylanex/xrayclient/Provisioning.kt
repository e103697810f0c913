package com.cylanex.xrayclient

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * First-run provisioning: the user types a code, the app POSTs it to the
 * control API over HTTPS, gets a vless:// link back and parses it into a
 * [Profile].
 */
object Provisioning {

    /** Control-API endpoint. */
    const val BASE_URL = "https://redeem-server.example:8443"

    class RedeemError(message: String) : Exception(message)

    /**
     * Network call — call from a background coroutine/thread.
     * Throws [RedeemError] with a user-presentable message on any failure.
     */
    fun redeem(code: String): Profile {
        /**
         * Codes are matched after trimming and upper-casing, so " abc-12 " is sent as "ABC-12"; a
         * blank code fails here before any network call.
         */
        val clean = code.trim().uppercase()
        if (clean.isEmpty()) throw RedeemError("Enter a code")
        if (!BASE_URL.startsWith("https://")) {
            // Never send a code in the clear, even if someone edits this.
            throw RedeemError("Refusing to send a code over an insecure connection")
        }

        val url = URL("$BASE_URL/redeem")
        // Uses the default certificate and hostname checks; a bad cert
        // fails closed with a generic network error.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            try {
                val body = JSONObject().put("code", clean).toString()
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

                val status = conn.responseCode
                // Non-2xx bodies are only readable from errorStream, which may be null; then the
                // body is treated as empty.
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()

                if (status !in 200..299) {
                    // Prefer the server's "error" text; runCatching covers bodies that are not
                    // JSON.
                    val serverMsg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                    throw RedeemError(
                        when {
                            !serverMsg.isNullOrBlank() -> serverMsg
                            status == 429 -> "Too many attempts. Wait a few minutes."
                            else -> "Server refused the code ($status)"
                        },
                    )
                }

                // optString yields "" for a missing key, so the blank check below also covers an
                // absent link.
                val link = runCatching { JSONObject(text).optString("link") }.getOrNull()
                if (link.isNullOrBlank()) throw RedeemError("Server sent an empty response")

                return try {
                    VlessUri.parse(link)
                } catch (e: VlessUri.ParseError) {
                    throw RedeemError("Server sent a profile this app can't use: ${e.message}")
                }
            } catch (e: RedeemError) {
                throw e
            } catch (e: Exception) {
                // Network-level failure: tell the user, never leak internals.
                throw RedeemError("Could not reach the server. Check your connection.")
            }
        } finally {
            // Runs on success and on every thrown error.
            conn.disconnect()
        }
    }
}
