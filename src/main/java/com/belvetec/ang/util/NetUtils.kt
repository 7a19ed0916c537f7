/*
 * Fetches URL text, posts the login form and gets JSON back, and times TCP connects.
 */
package com.belvetec.ang.util

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder

object NetUtils {
    fun getUrlContent(url: String): String = URL(url).readText()

    fun getConfigJsonFromServer(email: String, password: String): JsonObject {
        // The login URL comes from the ang.login.url system property, falling back to
        // localhost:8080/login.
        val url = System.getProperty("ang.login.url", "http://localhost:8080/login")
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        val form = "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
        conn.outputStream.use { it.write(form.toByteArray()) }
        // An HTTP error status makes inputStream throw, as does a reply that is not a JSON object.
        return JsonParser.parseString(conn.inputStream.bufferedReader().readText()).asJsonObject
    }

    /** TCP connect time in ms, -1 when the connection fails. */
    fun tcping(host: String, port: Int): Long = try {
        Socket().use {
            val start = System.currentTimeMillis()
            // Connect is bounded by 3000 ms, and name lookup falls inside the timed span since the
            // address is built after start.
            it.connect(InetSocketAddress(host, port), 3000)
            System.currentTimeMillis() - start
        }
    } catch (e: Exception) {
        -1
    }
}
