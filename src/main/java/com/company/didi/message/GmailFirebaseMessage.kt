/*
 * Holds a subject and plain text body, plus an optional HTML body.
 */
package com.company.didi.message

data class GmailFirebaseMessage(
    val subject: String,
    val text: String,
    val html: String? = null
)
