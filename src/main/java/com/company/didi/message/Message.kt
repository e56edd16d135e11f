/*
 * Base type for outgoing messages; text is mutable while sender and recipient stay fixed.
 */
package com.company.didi.message

abstract class Message(
    val sender: String = "",
    var text: String,
    val recipient: String
)
