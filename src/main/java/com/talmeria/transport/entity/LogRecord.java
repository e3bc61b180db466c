/*
 * Holds a single message string with a getter and setter, nothing else.
 */
package com.talmeria.transport.entity;

/**
 * A log entry for TransportService.sendLog.
 */
public class LogRecord {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
