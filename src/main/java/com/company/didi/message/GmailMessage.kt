/*
 * Gmail variant of Message that adds a subject line, empty by default.
 */
package com.company.didi.message

class GmailMessage(
    sender: String = "",
    text: String,
    recipient: String,
    val subject: String = ""
) : Message(sender, text, recipient)
