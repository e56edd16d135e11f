/*
 * Telegram variant of Message carrying a message id, which defaults to -1.
 */
package com.company.didi.message

class TelegramMessage(
    sender: String = "",
    text: String,
    recipient: String,
    val id: Int = -1
) : Message(sender, text, recipient)
