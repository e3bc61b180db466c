package com.talmeria.messenger.message;

import java.util.Objects;

/**
 * The setters return this for chaining. Text is null and the time is 0 until they are set.
 */
public class Message {

    public enum Type {IN, OUT}

    private Type type;
    private String text;
    private long lastMessageTime;

    public Message(final Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    public Message setType(final Type type) {
        this.type = type;
        return this;
    }

    public Message setText(final String text) {
        this.text = text;
        return this;
    }

    public Message setLastMessageTime(final long lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
        return this;
    }

    /**
     * Messages of the same type, text and time are equal, so a chat keeps one copy of a message
     * that arrives live and again with the chat's history.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Message)) return false;
        Message other = (Message) o;
        return type == other.type && lastMessageTime == other.lastMessageTime && Objects.equals(text, other.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, text, lastMessageTime);
    }

}
