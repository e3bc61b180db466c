/*
 * Chat channel record; defaults on every field give it a no-argument constructor, and @Keep
 * protects it from shrinking.
 */
package com.velvitor.support.entity

import android.support.annotation.Keep

@Keep
data class Channel(
    var key: String = "",
    var lastMessage: String? = null,
    var lastMessageTime: Long = 0,
    var lastSupportMessageTime: Long = 0,
    var lastUserMessageTime: Long = 0,
    var unreadMessagesCount: Int = 0
)
