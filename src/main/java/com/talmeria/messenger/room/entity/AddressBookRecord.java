/*
 * Room entity for one contact, holding the key-exchange state and list display data beside the
 * nickname. Room builds rows through the public no-argument constructor and setters. The other
 * constructor is for creating a contact and leaves the counters at zero and the last-message
 * fields null.
 */
package com.talmeria.messenger.room.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * Room table of contacts keyed by the contact's user id (wallet address). chatUid is the
 * SHA-256 of the DH shared secret. The field names are also the Gson backup format.
 */
@Entity
public class AddressBookRecord {

    /**
     * Defaults to an empty string so the non-null primary key holds before setUid is called.
     */
    @PrimaryKey
    @NonNull
    private String uid = "";

    private String nick;

    private String chatUid;

    /**
     * MessengerFragment inserts new contacts with false and shows the last message only once this
     * is true.
     */
    private boolean secure;

    /**
     * Null on a new contact; Room stores a byte array as a blob.
     */
    private byte[] secret;

    private long readMessages;

    /**
     * Read and unread counts are kept per contact; the contact list takes its badge from
     * NotificationHelper.messageCount instead.
     */
    private long unreadMessages;

    /**
     * Shown as the second line of the contact tile.
     */
    private String lastMessage;

    private long lastMessageTime;

    public AddressBookRecord() {
    }

    @Ignore
    public AddressBookRecord(@NonNull String uid, String nick, String chatUid, boolean secure, byte[] secret) {
        this.uid = uid;
        this.nick = nick;
        this.chatUid = chatUid;
        this.secure = secure;
        this.secret = secret;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    public void setUid(@NonNull String uid) {
        this.uid = uid;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getChatUid() {
        return chatUid;
    }

    public void setChatUid(String chatUid) {
        this.chatUid = chatUid;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public byte[] getSecret() {
        return secret;
    }

    public void setSecret(byte[] secret) {
        this.secret = secret;
    }

    public long getReadMessages() {
        return readMessages;
    }

    public void setReadMessages(long readMessages) {
        this.readMessages = readMessages;
    }

    public long getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(long unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }
}
