package com.company.didi.message

import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore

open class MessageHandler : MessageSender {

    /**
     * Mails the message through Firebase's mail collection in Firestore and blocks until the
     * document is written, so it must not be called on the main thread.
     */
    override fun send(message: Message): String {
        val subject = (message as? GmailMessage)?.subject ?: ""
        val document = GmailFirebaseDocument(
            to = message.recipient,
            message = GmailFirebaseMessage(subject, message.text)
        )
        return try {
            Tasks.await(FirebaseFirestore.getInstance().collection("mail").add(document))
            "Удалось отправить форму"
        } catch (e: Exception) {
            "Не удалось отправить форму"
        }
    }
}
