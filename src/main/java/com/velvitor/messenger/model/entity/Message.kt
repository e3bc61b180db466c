/*
 * Immutable value holding one message's text, timestamp and sender id.
 */
package com.velvitor.messenger.model.entity

import java.util.Date

data class Message(
        val message : String,
        val date : Date,
        val userId : String
) {
}
