/*
 * Room entity holding one row per chat, keyed by the chat uid and storing a message count for that
 * chat. Room builds rows through the empty constructor and the setters, and code elsewhere can use
 * the two-argument constructor to make a filled record in one call.
 */
package com.talmeria.messenger.room.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

@Entity
public class ChatRecord {

    @PrimaryKey
    @NonNull
    private String chatUid;

    @NonNull
    private long mesageCount;

    public ChatRecord() {
    }

    @Ignore
    public ChatRecord(@NonNull String chatUid, @NonNull long mesageCount) {
        this.chatUid = chatUid;
        this.mesageCount = mesageCount;
    }

    @NonNull
    public String getChatUid() {
        return chatUid;
    }

    public void setChatUid(@NonNull String chatUid) {
        this.chatUid = chatUid;
    }

    @NonNull
    public long getMesageCount() {
        return mesageCount;
    }

    public void setMesageCount(@NonNull long mesageCount) {
        this.mesageCount = mesageCount;
    }
}
