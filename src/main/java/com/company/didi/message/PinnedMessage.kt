/*
 * Pairs a numeric message id with the text shown as pinned.
 */
package com.company.didi.message

data class PinnedMessage(
    val id : Int,
    val text: String
)
