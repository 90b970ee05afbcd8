/*
 * Stand-in for the app's backend and its location service (neither can be reached from here): a
 * small HTTP server on this machine, started by a run, that the networking replacement reaches
 * through its base URL (Rx2AndroidNetworking.BASE_URL_PROPERTY).
 * - POST /api/event: keeps each uploaded event, decrypted with the app's key, and prints it.
 * - POST /api/keyData: {"result": "<the data file's content>"}, an error without a data file.
 * - GET /json: what it knows of the caller, its address.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import org.json.JSONObject
import util.AesTools
import util.AesUtil

class BackendServer(private val keyDataFile: File?) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The uploaded events as JSON, in the order they arrived. */
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/event") { exchange ->
            val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").associate {
                val (key, value) = (it.split("=", limit = 2) + "").take(2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            val event = AesUtil.decrypt(form["log"], AesTools.KEY)
            if (event == null) {
                exchange.answer(400, "{\"error\":\"unreadable log\"}")
            } else {
                events.add(event)
                println("backend: event $event")
                exchange.answer(200, "{\"code\":0}")
            }
        }
        server.createContext("/api/keyData") { exchange ->
            if (keyDataFile == null || !keyDataFile.isFile) {
                exchange.answer(500, "{\"error\":\"no data\"}")
            } else {
                exchange.answer(200, JSONObject().put("result", keyDataFile.readText().trim()).toString())
            }
        }
        server.createContext("/json") { exchange ->
            val caller = exchange.remoteAddress.address
            exchange.answer(200, JSONObject().put("ip", caller.hostAddress).put("hostname", caller.hostName).toString())
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun HttpExchange.answer(status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
