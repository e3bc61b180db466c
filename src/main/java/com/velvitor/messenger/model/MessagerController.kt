/*
 * Holds the shared stream of message channel lists, assigned by MessengerService.
 */
package com.velvitor.messenger.model

import com.velvitor.messenger.room.MessageChannel

import io.reactivex.Observable

object MessagerController {

    lateinit var messageChannels: Observable<List<MessageChannel>>

}
