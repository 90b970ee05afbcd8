/*
 * Replacement for Fast Android Networking's Rx2AndroidNetworking (not served): sends the real HTTP
 * request (GET, or POST with form body parameters) when subscribed and emits the response body.
 * Each request's scheme and host are replaced by the base URL that the system property
 * "networking.base.url" names (http://127.0.0.1:8080 when unset), so no request leaves this machine.
 * A status of 400 or more is an error.
 */
package com.rx2androidnetworking

import io.reactivex.Observable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object Rx2AndroidNetworking {
    const val BASE_URL_PROPERTY = "networking.base.url"

    @JvmStatic
    fun get(url: String) = Rx2ANRequestBuilder("GET", url)

    @JvmStatic
    fun post(url: String) = Rx2ANRequestBuilder("POST", url)
}

class Rx2ANRequestBuilder internal constructor(private val method: String, private val url: String) {
    private val bodyParameters = linkedMapOf<String, String>()

    fun addBodyParameter(key: String, value: String): Rx2ANRequestBuilder {
        bodyParameters[key] = value
        return this
    }

    fun build() = Rx2ANRequest(method, url, bodyParameters)
}

class Rx2ANRequest internal constructor(
    private val method: String,
    private val url: String,
    private val bodyParameters: Map<String, String>
) {
    val stringObservable: Observable<String>
        get() = Observable.fromCallable { send() }

    private fun send(): String {
        val original = URL(url)
        val base = System.getProperty(Rx2AndroidNetworking.BASE_URL_PROPERTY) ?: "http://127.0.0.1:8080"
        val target = URL(base.trimEnd('/') + original.file)
        val connection = target.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 5000
            connection.readTimeout = 10000
            if (method == "POST") {
                val form = bodyParameters.entries.joinToString("&") {
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                }
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            if (code >= 400) {
                val error = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                throw IOException("HTTP $code from $target: $error")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
