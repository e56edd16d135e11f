package com.company.didi.message

interface MessageSender {
    /**
    *   Отравляет сообщение и возращает ответ [String]
     */
    fun send(message: Message): String
}
