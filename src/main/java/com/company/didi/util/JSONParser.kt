package com.company.didi.util

import com.company.didi.message.PinnedMessage
import org.json.JSONObject

object JSONParser {

    /**
     * Reads the pinned message out of the Bot API's answer to getChat.
     */
    fun parsePinnedMessage(chat: String): PinnedMessage {
        val pinned = JSONObject(chat).getJSONObject("result").getJSONObject("pinned_message")
        return PinnedMessage(pinned.getInt("message_id"), pinned.optString("text"))
    }
}
