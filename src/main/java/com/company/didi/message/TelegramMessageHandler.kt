/*
 * Sends and edits Telegram messages, treating each message's recipient as a numeric chat id.
 */
package com.company.didi.message

import com.company.didi.network.Telegram

object TelegramMessageHandler : MessageHandler() {

    override fun send(message: Message) : String{
        // toLong throws NumberFormatException when the recipient is not numeric.
        Telegram.sendMessage(message.recipient.toLong(), message.text)
        return "Удалось отправить форму"
    }

    fun editPinnedMessage(message: TelegramMessage){
        Telegram.editMessage(message.recipient.toLong(), message.id,message.text)
    }

}
