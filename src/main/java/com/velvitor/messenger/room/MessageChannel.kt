/*
 * Room entity for one chat channel, keyed by the peer's userId. Equality and hashing use only
 * userId, so channels differing in other fields still count as the same. The two subjects are not
 * stored and must be assigned before they are read.
 */
package com.velvitor.messenger.room

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey

import com.velvitor.messenger.model.entity.Message

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject

import java.util.Arrays

@Entity
data class MessageChannel(
   @PrimaryKey
   var userId : String,
   var nickname :String,
   var lastReadTime : Long,
   var cipherKey: ByteArray?
) {
   /**
    * lateinit, so reading it before assignment throws; Room never sets it.
    */
   @Ignore
   lateinit var lastMessage : PublishSubject<Message>
   @Ignore
   lateinit var messages : ReplaySubject<Message>

   /**
    * Only userId is compared, matching hashCode, so a set or map keeps one channel per user.
    */
   override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false

      other as MessageChannel

      if (userId != other.userId) return false

      return true
   }

   override fun hashCode(): Int {
      return userId.hashCode()
   }

   override fun toString(): String {
      return "MessageChannel(userId=${userId}, nickname=${nickname}, lastReadTime=${lastReadTime}, cipherKey=${Arrays.toString(cipherKey)})"
   }


}
