/*
 * Pairs a recipient address with the Gmail message content to deliver.
 */
package com.company.didi.message

data class GmailFirebaseDocument(
    val to: String,
    var message: GmailFirebaseMessage
)
