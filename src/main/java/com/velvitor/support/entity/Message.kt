/*
 * Chat message record; every field has a default, so a no-argument constructor exists.
 */
package com.velvitor.support.entity

import android.support.annotation.Keep

@Keep
data class Message(
    var message: String = "",
    var time: Long = 0,
    var user: String = "",
    var fbKey: String? = ""
)
