package com.company.didi.network

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Calls the Telegram Bot API over HTTP. The base address is the "didi.telegram.url" setting,
 * the public Bot API when it is not set.
 */
object Telegram {

    const val TOKEN = "YOUR_TELEGRAM_BOT_TOKEN"

    val apiUrl: String
        get() = System.getProperty("didi.telegram.url", "https://api.telegram.org/bot")

    private val client = OkHttpClient()

    /**
     * Returns the Bot API's JSON answer, whose result holds the chat's pinned_message.
     */
    fun getChat(chatId: Long): String = call("getChat", "chat_id" to chatId)

    /**
     * The text may already hold escapes such as %0A: they are sent as they are.
     */
    fun sendMessage(chatId: Long, text: String) {
        call("sendMessage", "chat_id" to chatId, "text" to text)
    }

    fun editMessage(chatId: Long, messageId: Int, text: String) {
        call("editMessageText", "chat_id" to chatId, "message_id" to messageId, "text" to text)
    }

    private fun call(method: String, vararg params: Pair<String, Any>): String {
        val url = "$apiUrl$TOKEN/$method".toHttpUrl().newBuilder()
        params.forEach { (name, value) -> url.addEncodedQueryParameter(name, value.toString()) }
        client.newCall(Request.Builder().url(url.build()).build()).execute().use {
            return it.body!!.string()
        }
    }
}
