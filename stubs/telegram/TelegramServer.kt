// Stand-in for the Telegram Bot API server, which can't be had here: a local HTTP server on a
// loopback port that keeps one chat's messages and its pinned message, and answers getChat,
// sendMessage, editMessageText and sendMediaGroup in the Bot API's JSON. The app and pengrad's
// bot reach it through the "didi.telegram.url" setting, set to url.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class TelegramServer(pinnedText: String) : AutoCloseable {

    /** The chat's messages, oldest first. */
    val messages = mutableListOf<JSONObject>()
    val pinned: JSONObject = post(JSONObject().put("text", pinnedText))

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val params = form(exchange.requestURI.rawQuery) + form(exchange.requestBody.readBytes().decodeToString())
            val result = synchronized(messages) { answer(exchange.requestURI.path.substringAfterLast('/'), params) }
            val body = (result?.let { JSONObject().put("ok", true).put("result", it) }
                ?: JSONObject().put("ok", false).put("error_code", 400).put("description", "Bad Request")).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (result == null) 400 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}/bot"

    private fun answer(method: String, params: Map<String, String>): Any? = when (method) {
        "getChat" -> JSONObject().put("id", params["chat_id"]?.toLong()).put("type", "supergroup").put("pinned_message", pinned)
        "sendMessage" -> params["text"]?.let { post(JSONObject().put("text", it)) }
        "editMessageText" -> messages.find { it.getInt("message_id").toString() == params["message_id"] }?.put("text", params["text"])
        "sendMediaGroup" -> JSONArray(params["media"]).let { media ->
            JSONArray((0 until media.length()).map {
                post(JSONObject().put("photo", JSONArray().put(JSONObject().put("file_id", media.getJSONObject(it).getString("media")))))
            })
        }
        else -> null
    }

    private fun post(message: JSONObject) = message.put("message_id", messages.size + 1)
        .put("date", System.currentTimeMillis() / 1000).also { messages.add(it) }

    private fun form(text: String?) = text.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    override fun close() = server.stop(0)
}
